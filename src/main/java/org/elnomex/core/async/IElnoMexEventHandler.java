package org.elnomex.core.async;

/**
 * Handles an event, such as the close of a connection.
 */
public interface IElnoMexEventHandler {
    /**
     * Sender and args are untyped, so each handler must cast them itself.
     */
    void doEvent(Object sender, Object args);
}
