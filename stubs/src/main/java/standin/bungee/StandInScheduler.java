// Stands in for BungeeCord's TaskScheduler: runAsync runs each task on a thread of its own;
// awaitIdle waits until no task runs.
package standin.bungee;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInScheduler implements TaskScheduler {

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private int running;

    public StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        int id = ids.incrementAndGet();
        synchronized (this) {
            running++;
        }
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task " + id + " encountered an exception", t);
            } finally {
                synchronized (this) {
                    running--;
                    notifyAll();
                }
            }
        }, "Bungee task " + id);
        thread.setDaemon(true);
        thread.start();
        return new ScheduledTask() {
            public int getId() { return id; }
            public Plugin getOwner() { return owner; }
            public Runnable getTask() { return task; }
            // The returned task cannot be cancelled either.
            public void cancel() { throw new UnsupportedOperationException(); }
        };
    }

    public synchronized void awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (running > 0 && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Cancelling, delayed and repeating scheduling, and unsafe() all throw here, while
     * BungeeCord's scheduler supports each of them; only runAsync works.
     */
    @Override
    public void cancel(int id) { throw new UnsupportedOperationException(); }
    @Override
    public void cancel(ScheduledTask task) { throw new UnsupportedOperationException(); }
    @Override
    public int cancel(Plugin plugin) { throw new UnsupportedOperationException(); }
    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { throw new UnsupportedOperationException(); }
    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { throw new UnsupportedOperationException(); }
    @Override
    public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
