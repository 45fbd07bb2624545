package org.elnomex.core.async;

/**
 * The status of an asynchronous operation.
 */
public interface IAsyncResult {
    /**
     * Returns the user state object supplied when the operation was started.
     */
    Object getAsyncState();

    /**
     * Returns true if the operation completed on the thread that started it.
     */
    boolean isCompletedSynchronously();

    /**
     * Returns true if the operation has completed.
     */
    boolean isCompleted();
}
