/*
 * Central factory for the library's exception messages. Most methods build and return an exception
 * for the caller to throw. reader_MagicNumberInvalid throws directly, and HowTheHellWeGotHere
 * calls Debug.assertTrue(false) before returning. The native serializer helpers put "<null>" in
 * place of a missing type and report the stream position and signature byte, so a failed read can
 * be placed in the stream.
 */
package org.elnomex.internalutils;

import java.lang.reflect.Method;

import org.elnomex.connections.Native.ElnoMexNativeSerializationException;
import org.elnomex.core.exception.ElnoMexException;
import org.elnomex.core.exception.ElnoMexSerializationException;
import org.elnomex.serialization.ElnoMexSmartStream;

public class ThrowHelper
{
	public static IndexOutOfBoundsException Stream_EndOfStream()
	{
		return new IndexOutOfBoundsException("Attempted to read past the end of the stream, or writes have not been flushed.");
	}

	/**
	 * from and to only appear in the message; the range test itself is left to the caller.
	 */
	public static IllegalArgumentException Stream_PositionOutOfRange(long from, long to)
	{
		return new IllegalArgumentException(
				"The position must be in range from " + from + " to " + to + ".");
	}

	public static IllegalArgumentException Stream_BlockSizeOutOfRange(long from, long to)
	{
		return new IllegalArgumentException(
				"Number of bytes must be in range from " + from + " to " + to + ".");
	}

	public static IllegalArgumentException OffsetNegative()
	{
		return new IllegalArgumentException("Offset is a negative value.");
	}

	public static IllegalArgumentException CountNegative()
	{
		return new IllegalArgumentException("Count is a negative value.");
	}

	/**
	 * The values are only echoed into the message; the caller has already found that offset plus
	 * count exceeds bufferLength, such as offset 10 and count 8 against length 16.
	 */
	public static IllegalArgumentException OffsetPlusCountGreaterThanBufferLength(long offset, long count, long bufferLength)
	{
		return new IllegalArgumentException(
				"Offset plus count is greater than buffer length (offset " + offset + ", count " + count + ", buffer length " + bufferLength + ").");
	}

	public static IllegalArgumentException Writer_EncodingMaxByteCountInvalid()
	{
		return new IllegalArgumentException("The encoding provided needs more that 8 bytes per character and thus cannot be used with ElnoMexWriter or ElnoMexReader.");
	}

	public static IndexOutOfBoundsException Reader_MaxLengthNegative()
	{
		return new IndexOutOfBoundsException(" Maximum length must be greater than zero.");
	}

	public static IndexOutOfBoundsException OffsetGreaterThanBufferLength()
	{
		return new IndexOutOfBoundsException("Offset is greater than buffer length.");
	}

	/**
	 * Unlike its neighbours this throws and returns nothing. A null obj is reported as ???, while
	 * stream must be non-null because its read position goes into the message.
	 */
	public static void reader_MagicNumberInvalid(ElnoMexSmartStream stream, String magicExpected, String magicFound, Object obj)
	{
		throw new ElnoMexSerializationException(
				"The deserialization stream is not valid, the object's magic number is not correct (object type %s, expected %s, was %s, stream position %d).",
				obj != null ? obj.getClass().toString() : "???",
				magicExpected,
				magicFound,
				stream.getRead_Position());
	}

	public static ElnoMexException NativeSerializer_SignatureInvalid(
			Class type, long streamPosition, byte signature)
	{
		return new ElnoMexNativeSerializationException(
				"Deserialization failed, the object's signature does not match requested type (type '%s', position %d, signature 0x%02X).",
				type != null ? type.getName() : "<null>",
				streamPosition,
				signature);
	}

	public static ElnoMexException NativeSerializer_LengthNegative(Class type, long streamPosition, byte signature)
	{
		return new ElnoMexNativeSerializationException(
				"Deserialization failed, the length of object is negative (type '%s', position %d, signature 0x%02X}).",
				type != null ? type.getName() : "<null>",
				streamPosition,
				signature);
	}

	public static IllegalStateException HowTheHellWeGotHere(int code)
	{
		Debug.assertTrue(false);
		return new IllegalStateException(String.format("How the hell we got here (code=%d) ?", code));
	}

	/**
	 * The back-ref figure is relative, backRefPosition minus streamPosition, so position 100 with
	 * a back-reference to 40 reports -60.
	 */
	public static ElnoMexNativeSerializationException NativeSerializer_BackRefToNullObject(
			Class type, long streamPosition,
			byte signature, long backRefPosition)
	{
		return new ElnoMexNativeSerializationException(
				"Deserialization failed, back-references to null objects are not supported (type '%s', position %d, signature 0x%02X, back-ref %d).",
				type != null ? type.getName() : "<null>",
				streamPosition,
				signature,
				(backRefPosition - streamPosition));
	}

	/**
	 * Uses the same relative back-ref offset as the null-object case.
	 */
	public static ElnoMexNativeSerializationException NativeSerializer_BackRefNotFound(Class type, long streamPosition, byte signature, long backRefPosition)
	{
		return new ElnoMexNativeSerializationException(
				"Deserialization failed, cannot find back-referenced object (type '%s', position %d, signature 0x%02X, back-ref %d).",
				type != null ? type.getName() : "<null>",
				streamPosition,
				signature,
				backRefPosition - streamPosition);
	}
	
	public static IllegalArgumentException Stub_MethodKeyNull()
	{
		return new IllegalArgumentException("Request - Method key must not be null");
	}

	/**
	 * Unlike the serializer helpers, type must be non-null because getName is called on it
	 * directly.
	 */
	public static Exception Stub_InputsCountNotValid(Class type, Method methodInfo, int provided, int expected)
	{
		return new ElnoMexException(
				"Number of input arguments provided does not correspond to inputs definition of this method (type '%s', method '%s', %d args provided, %d expected).",
				type.getName(),
				methodInfo,
				provided,
				expected);
	}
	
}
