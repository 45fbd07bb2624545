package org.elnomex.core.async;

/**
 * An auto-reset event: each set() releases one waitOne(), then the event is reset.
 */
public class WaitHandler {
    private boolean _signaled;
    private boolean _closed;

    /**
     * Signals the event.
     */
    public synchronized void set() {
        _signaled = true;
        // All waiters wake, but only the first to see the signal resets it; the others loop and
        // wait again.
        notifyAll();
    }

    /**
     * Blocks until the event is signaled, then resets it.
     */
    public synchronized void waitOne() throws InterruptedException {
        // The loop re-checks after every wake-up, including spurious ones.
        while (!_signaled) {
            // A signal set before close still releases one waiter.
            if (_closed) {
                throw new IllegalStateException("The wait handler has been closed.");
            }
            wait();
        }
        _signaled = false;
    }

    /**
     * Closes the event; waiting on it afterwards fails.
     */
    public synchronized void close() {
        _closed = true;
        notifyAll();
    }
}
