// Stand-in for Velocity's Scheduler: runs plugin tasks off the caller's thread.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        /** Runs the task again every interval; without it the task runs once. */
        TaskBuilder repeat(long time, TimeUnit unit);

        void schedule();
    }
}
