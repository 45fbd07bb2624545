package org.elnomex.core.async;

/**
 * Called when an asynchronous operation completes.
 */
public interface IAsyncCallback {
    /**
     * This may wait and is declared to throw InterruptedException.
     */
    void finished(IAsyncResult asyncResult) throws InterruptedException;
}
