package org.elnomex.core.exception;

import org.elnomex.internalutils.Debug;

/**   
 * Thrown when the transport has been closed.                     
 *   
 */
public class ElnoMexTransportClosedException extends ElnoMexException {

	/***
	 * Will create a new exception of ElnoMexTransportClosedException, message has to have text value.
	 * @param message (NotNull) The message text, has to have value.
	 */
    public ElnoMexTransportClosedException(String message) {
        // Super must come first, so the null check follows it.
        super(message);
        Debug.assertNotNull(message);
    }

	/***
	 * Will create an exception instance from the inner exception and the outer exception message provided.
	 * @param innerException (NotNull) some inner exception provided to this exception class.
	 * @param message (NotNull) the message text, has to have value provided.
	 */
    public ElnoMexTransportClosedException(Exception innerException, String message) {
        // Only the message is checked afterwards; innerException is passed on unchecked.
        super(innerException, message);
        Debug.assertNotNull(message);
    }
}
