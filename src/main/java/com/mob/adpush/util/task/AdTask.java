package com.mob.adpush.util.task;

import com.mob.adpush.util.AdErrorLogger;

/**
 * A task whose failure is logged instead of ending its thread.
 */
public abstract class AdTask implements Runnable {

    public abstract void runTask();

    @Override
    public void run() {
        try {
            // Errors as well as exceptions are logged, so the thread goes on to its next task.
            runTask();
        } catch (Throwable t) {
            AdErrorLogger.getInstance().e(t);
        }
    }
}
