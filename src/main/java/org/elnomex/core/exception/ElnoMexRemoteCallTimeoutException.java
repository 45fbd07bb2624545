package org.elnomex.core.exception;

/**                       
 *   
 * Thrown when a remote call times out.                       
 *   
 */
public class ElnoMexRemoteCallTimeoutException extends ElnoMexException {
	/**
	 * Creates a new remote call timeout exception.
	 */
    public ElnoMexRemoteCallTimeoutException() {
    	// Fixed text, so every timeout carries the same message.
    	super("Remote call timed out.");
	}
}
