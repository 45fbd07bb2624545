package org.elnomex.core.exception;

import org.elnomex.internalutils.Debug;

/**
 * Thrown when serialization fails.                       
 *   
 */
public class ElnoMexSerializationException extends ElnoMexException {
	/***
	 * Create a new exception from string message.
	 * @param message (NotNull) the message has a value.
	 */
    public ElnoMexSerializationException(String message) {
        // The base class receives the message before the check below can run.
        super(message);
        Debug.assertNotNull(message);
    }

    /***
	 * Will create an exception using format and format arguments for saving the message.
	 * @param messageFormat (NotNull) the format for creating a message, with format argument provided.
	 * @param messageArgs (NotNull) the format arguments
	 */
    public ElnoMexSerializationException(String messageFormat, Object... messageArgs) {
        // A call with only a string resolves to the single-argument constructor, not here. Format
        // and arguments are passed on without a null check.
        super(messageFormat, messageArgs);
    }

    /***
     * Will create a serialization exception from innerException and message text provided for the main exception.
     * @param innerException The serialization exception is an inner exception.
     * @param message The outer (read serialization) exception message.
     */
    public ElnoMexSerializationException(Exception innerException, String message) {
        // The cause comes first and the message second. Neither is checked for null here.
        super(innerException, message);
    }
}
