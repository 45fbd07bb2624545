package org.elnomex.core.async;

import java.util.concurrent.Callable;

/**
 * A work item that runs on the thread pool or on a worker supplied by a method definition.
 */
public interface IElnoMexWaitCallback extends Callable<Object> {
    /**
     * Runs the work item.
     * @param state The state object the work item was queued with.
     */
    void runSeparate(Object state);
}
