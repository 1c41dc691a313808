package com.mob.adpush.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's work, one task at a time in the order given, off the main thread.
 */
public class TaskRunner {
    /**
     * One shared daemon thread. A task that blocks holds up every task queued after it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "adpush-task");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Queues itself on this runner. It is a different class from com.mob.adpush.util.task.AdTask.
     */
    public abstract static class AdTask implements Runnable {
        public void execute() {
            TaskRunner.execute(this);
        }
    }
}
