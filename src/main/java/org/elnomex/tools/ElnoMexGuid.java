package org.elnomex.tools;

import java.util.Arrays;

/**
 * A 16-byte globally unique identifier, compared by value.
 */
public final class ElnoMexGuid
{
	/**
	 * One instance is shared by every caller; it cannot change because no method ever hands out
	 * its array (toByteArray returns a copy).
	 */
	private static final ElnoMexGuid _empty = new ElnoMexGuid();

	private final byte[] _bytes;

	/**
	 * Creates the empty (all zero) GUID.
	 */
	public ElnoMexGuid()
	{
		_bytes = new byte[16];
	}

	private ElnoMexGuid(byte[] bytes)
	{
		_bytes = bytes;
	}

	/**
	 * Returns the empty (all zero) GUID.
	 */
	public static ElnoMexGuid empty()
	{
		return _empty;
	}

	/**
	 * Creates a GUID from its 16 bytes (the array is copied).
	 */
	public static ElnoMexGuid fromByteArray(byte[] bytes)
	{
		if (bytes == null || bytes.length != 16)
			throw new IllegalArgumentException("A GUID must have exactly 16 bytes.");

		// Copied so later writes to the caller's array cannot change this value or its hash code.
		return new ElnoMexGuid(bytes.clone());
	}

	/**
	 * Returns a copy of the 16 bytes of this GUID.
	 */
	public byte[] toByteArray()
	{
		return _bytes.clone();
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof ElnoMexGuid) && Arrays.equals(_bytes, ((ElnoMexGuid) obj)._bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(_bytes);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(36);
		for (int i = 0; i < 16; i++)
		{
			// Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 grouping, 36 characters in
			// all.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			// %02x prints a negative byte as its unsigned value, so byte -1 becomes "ff".
			sb.append(String.format("%02x", _bytes[i]));
		}
		return sb.toString();
	}
}
