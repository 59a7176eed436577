/*
 * Defines what the shared database and visibility code needs from each platform's main class:
 * logging, an async scheduler, the SQL database, config booleans and the vanish state manager.
 * callSyncMethod wraps a Callable in a FutureTask, passes it to scheduleAsync and returns the
 * task, so the caller can wait on get(). callAsyncMethod delegates to callSyncMethod.
 */
package de.landemex.premiumvanish.common;

import de.landemex.premiumvanish.common.database.SQLDatabase;
import de.landemex.premiumvanish.common.visibility.VanishStateMgr;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import javax.annotation.Nullable;

/**
 * What the shared code needs from the main class of each platform.
 */
public interface PremiumVanishPlugin {

    void log(Level level, String message);

    void log(Level level, String message, Throwable throwable);

    void scheduleAsync(Runnable runnable);

    void logException(Throwable throwable);

    SQLDatabase getDatabase();

    boolean getConfigBoolean(String key);

    VanishStateMgr getVanishStateMgr();

    @Nullable
    ThreadFactory getThreadFactory();

    default <T> Future<T> callSyncMethod(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        scheduleAsync(task);
        return task;
    }

    default <T> Future<T> callAsyncMethod(Callable<T> callable) {
        return callSyncMethod(callable);
    }
}
