/* Stand-in for the Bukkit API. */
package org.bukkit.scheduler;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
public class BukkitScheduler {
    private final Map<FutureTask<?>, Plugin> sync = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger running = new AtomicInteger();
    public void mainThreadHeartbeat() { sync.keySet().forEach(t -> { sync.remove(t); t.run(); }); }
    public boolean isBusy() { return running.get() > 0 || !sync.isEmpty(); }
    /**
     * Unlike Bukkit, returns no task and does not refuse a disabled plugin.
     */
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().log(java.util.logging.Level.WARNING, "An async task of " + plugin.getName() + " failed", t);
            } finally { running.decrementAndGet(); }
        });
    }
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        sync.put(f, plugin);
        return f;
    }
    public void cancelTasks(Plugin plugin) { sync.entrySet().removeIf(e -> e.getValue() == plugin && e.getKey().cancel(false)); }
}
