package org.elnomex.core.exception;

import org.elnomex.internalutils.Debug;

/**   
 * An exception related to the IElnoMexConnection.                     
 *   
 */
public class ElnoMexConnectionClosedException extends ElnoMexException {
	/**
	 * create a new exception from message 
	 * 
	 * @param message (NotNull) the message should have a value.
	 */
    public ElnoMexConnectionClosedException(String message) {
        // Java requires the super call first, so the message can only be checked afterwards.
        super(message);
        Debug.assertNotNull(message);
    }
}
