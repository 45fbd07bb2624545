/*
 * Exception for values the native serializer cannot serialize or deserialize. Its constructors
 * pass a message, or a format with its arguments, and an optional inner exception to
 * ElnoMexSerializationException.
 */
package org.elnomex.connections.Native;

import org.elnomex.core.exception.ElnoMexSerializationException;

/**
 * Thrown when the native serializer cannot serialize or deserialize a value.
 */
public class ElnoMexNativeSerializationException extends ElnoMexSerializationException
{
	public ElnoMexNativeSerializationException(String messageFormat, Object... messageArgs)
	{
		super(messageFormat, messageArgs);
	}

	public ElnoMexNativeSerializationException(Exception innerException, String message)
	{
		super(innerException, message);
	}

	public ElnoMexNativeSerializationException(Exception innerException, String messageFormat, Object... messageArgs)
	{
		// The message is formatted here with String.format, so a malformed format string throws
		// before the exception is built.
		super(innerException, String.format(messageFormat, messageArgs));
	}
}
