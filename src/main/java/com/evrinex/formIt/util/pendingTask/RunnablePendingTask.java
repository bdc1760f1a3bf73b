/*
 * Lets any Runnable be used where an IPendingTask is expected; a null runnable is accepted here,
 * but execute then throws.
 */
package com.evrinex.formIt.util.pendingTask;

/**
 * Wraps a runnable as a pending task; execute runs it on the calling thread.
 */
public class RunnablePendingTask implements IPendingTask {
    Runnable mRunnable = null;

    public RunnablePendingTask (Runnable aRunnable) {
        mRunnable = aRunnable;
    }

    @Override
    public void execute() {
        mRunnable.run();
    }

}
