package com.evrinex.formIt.util.pendingTask;

/**
 * An interface for tasks that may be executed at a later time after they are declared.
 *
 */
public interface IPendingTask {
    /**
     * Implementations either queue work on the GL dispatcher or run it directly on the calling
     * thread.
     */
    public void execute ();
}
