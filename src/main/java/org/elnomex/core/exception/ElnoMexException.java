package org.elnomex.core.exception;

/**   
 * Base exception of the ElnoMex library.                     
 *   
 */
public class ElnoMexException extends RuntimeException {
	/**
	 * This is null when the exception is built from a message only.
	 */
	Exception _innerException;
	
	/**
	 * When it is set, this is the same object as getCause().
	 */
	public Exception getInnerException() {
		return _innerException;
	}

	/**
	 * Creates a new exception from message 
	 * 
	 * @param message (NotNull) the message should have value.
	 */
    public ElnoMexException(String message) {
        // A single String argument selects this constructor, so a '%' in it is not treated as a
        // format.
        super(message);
    }
	
	/**
	 * Creates a new exception from message format and arguments
	 * 
	 * @param messageFormat (NotNull) the message should have value.
	 * @param messageArgs the arguments that are passed to format
	 */
    public ElnoMexException(String messageFormat, Object... messageArgs) {
        // ("Key %s missing", "a") gives "Key a missing". A malformed format throws
        // IllegalFormatException before the exception exists.
        super(String.format(messageFormat, messageArgs));
        _innerException = null;
    }

	/**
	 * Creates a new exception wrapping an inner exception.
	 * 
	 * @param innerException (NotNull) the wrapped exception.
	 * @param message (NotNull) the message is for this particular exception.
	 */
    public ElnoMexException(Exception innerException, String message) {
        // (e, "text") with no further arguments selects this constructor, not the formatting one.
        super(message, innerException);
    	_innerException = innerException;
    }
	
	/**
	 * Creates a new exception wrapping an inner exception.
	 * 
	 * @param innerException (NotNull) the wrapped exception.
	 * @param messageFormat (NotNull) the string will be formatted using messageArgs
	 * @param messageArgs provides the arguments for formatting.
	 */
    public ElnoMexException(Exception innerException, String messageFormat, Object... messageArgs) {
        super(String.format(messageFormat, messageArgs), innerException);
        _innerException = innerException;
    }

    @Override
    public String toString() {
    	// For example: "Main: org.elnomex.core.exception.ElnoMexException: msg [Inner: N/A]" when
    	// there is no inner exception.
    	return String.format("Main: %s [Inner: %s]", 
    				super.toString(), 
					_innerException == null ? "N/A" : _innerException.toString());
    }
}
