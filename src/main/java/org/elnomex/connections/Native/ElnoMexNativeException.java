package org.elnomex.connections.Native;

import org.elnomex.core.exception.ElnoMexException;

/**
 * Thrown when a message of the native (YNP) protocol is not valid.
 */
public class ElnoMexNativeException extends ElnoMexException
{
	/**
	 * Carries only a message; no inner exception is kept here.
	 */
	public ElnoMexNativeException(String message)
	{
		super(message);
	}
}
