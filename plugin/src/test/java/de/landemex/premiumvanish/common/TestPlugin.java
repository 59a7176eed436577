/*
 * Implements the plugin interface for tests with in-memory state. Log calls become "LEVEL message"
 * strings in a thread-safe list, config booleans come from a concurrent map, and async work runs
 * on a fixed pool of two threads. Tests assign the database field before any database use, and the
 * vanish state manager is built from this plugin when the object is constructed.
 */
package de.landemex.premiumvanish.common;

import de.landemex.premiumvanish.common.database.SQLDatabase;
import de.landemex.premiumvanish.common.visibility.DatabaseVanishStateMgr;
import de.landemex.premiumvanish.common.visibility.VanishStateMgr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/** A minimal main class for the shared code: async tasks on a pool, log lines kept. */
public class TestPlugin implements PremiumVanishPlugin {

    /**
     * Entries look like "SEVERE FATAL: Failed to connect ...", the Level name, a space, then the
     * message.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final Map<String, Boolean> config = new ConcurrentHashMap<>();
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Null until a test assigns it; getDatabase returns whatever is set at the time of the call.
     */
    public SQLDatabase database;
    /**
     * Runs after the fields above are initialised, but it receives the plugin before the
     * constructor has finished.
     */
    public final VanishStateMgr vanishStateMgr = new DatabaseVanishStateMgr(this);

    @Override
    public void log(Level level, String message) {
        log.add(level + " " + message);
    }

    @Override
    public void log(Level level, String message, Throwable throwable) {
        // The throwable is appended through its toString, giving for example "WARNING exception
        // java.lang.IllegalStateException: c" when called from logException.
        log(level, message + " " + throwable);
    }

    @Override
    public void scheduleAsync(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Waits until every task scheduled so far has run. */
    public void awaitTasks() throws Exception {
        // The pool takes tasks in submission order, so each empty task starts only after every
        // earlier task has started. Each wait throws TimeoutException after ten seconds.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Override
    public void logException(Throwable throwable) {
        log(Level.WARNING, "exception", throwable);
    }

    @Override
    public SQLDatabase getDatabase() {
        return database;
    }

    @Override
    public boolean getConfigBoolean(String key) {
        // Keys that were never put read as false.
        return config.getOrDefault(key, false);
    }

    @Override
    public VanishStateMgr getVanishStateMgr() {
        return vanishStateMgr;
    }

    @Override
    public ThreadFactory getThreadFactory() {
        return null;
    }
}
