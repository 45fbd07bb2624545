package org.elnomex.core;

import org.elnomex.core.async.IElnoMexWaitCallback;

/**
 * Runs the calls of a method whose definition names it.
 */
public interface IElnoMexWorker {
    /**
     * The state given here is what callback.runSeparate receives.
     */
    void queueWorkItem(IElnoMexWaitCallback callback, Object state);
}
