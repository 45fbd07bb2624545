package org.elnomex.internalutils;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.elnomex.connections.Native.IElnoMexNativeSerializable;
import org.elnomex.core.ElnoMexValueDefinition;
import org.elnomex.tools.ElnoMexGuid;

public class Utils
{
	public static final Class TYPE_BOOLEAN = boolean.class;
	public static final Class TYPE_BYTE = byte.class;
	public static final Class TYPE_CHAR = char.class;
	public static final Class TYPE_INT16 = short.class;
	public static final Class TYPE_INT32 = int.class;
	public static final Class TYPE_INT64 = long.class;
	public static final Class TYPE_SINGLE = float.class;
	public static final Class TYPE_DOUBLE = double.class;
	public static final Class TYPE_DATETIME = Date.class;
	public static final Class TYPE_GUID = ElnoMexGuid.class;
	public static final Class TYPE_STRING = String.class;
	public static final Class TYPE_IELNOMEX_NATIVE_SERIALIZABLE = IElnoMexNativeSerializable.class;

	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	public static final Class[] EMPTY_PARAM_CONSTRUCTOR = new Class[0];
	public static final List<ElnoMexValueDefinition> EMPTY_VALUE_DEFINITION_ARRAY = Collections.emptyList();

	/**
	 * protocol://[user[:password]@]host[:port][/location]: group 1 protocol, 3 user, 4 password, 5 host,
	 * 7 port, 9 location.
	 */
	public static final Pattern _regexUrl = Pattern.compile(
			"([a-zA-Z][a-zA-Z0-9+.-]*)://(([^:@/]+)(?::([^@/]*))?@)?([^:@/]+)(:(\\d+))?(/(.*))?");

	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	public static String objectToString(Object obj)
	{
		return obj != null ? obj.toString() : "<null>";
	}

	/**
	 * Returns the value of the int read as unsigned.
	 */
	public static long getUnsignedInt(int value)
	{
		return value & 0xFFFFFFFFL;
	}

	/**
	 * Returns the value of the long read as unsigned.
	 */
	public static BigInteger getUnsignedLong(long value)
	{
		BigInteger result = BigInteger.valueOf(value & Long.MAX_VALUE);
		return value < 0 ? result.setBit(63) : result;
	}

	/**
	 * Parses the url into the protocol item; returns false if it is not an address.
	 */
	public static boolean parseUrl(String url, ProtocolItem protocolItem)
	{
		return protocolItem.initialize(url);
	}

	/**
	 * Returns the parameter whose name matches ignoring case as an int, or the default value if there is none.
	 * @param positive if true, the value must be greater than zero.
	 */
	public static int getParameter(Map<String, Object> parameters, String name, int defaultValue, boolean positive)
	{
		if (parameters != null)
		{
			for (Map.Entry<String, Object> pair : parameters.entrySet())
			{
				if (name.equalsIgnoreCase(pair.getKey()))
					return convertParamToInt32(pair.getValue(), name, positive);
			}
		}
		return defaultValue;
	}

	/**
	 * Converts a number or a numeric string to int.
	 * @param positive if true, the value must be greater than zero.
	 * @throws IllegalArgumentException naming the parameter if the value is not valid.
	 */
	public static int convertParamToInt32(Object value, String name, boolean positive)
	{
		int result;
		try
		{
			result = (value instanceof Number) ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("The parameter '" + name + "' must be an integer (was '" + value + "').");
		}

		if (positive && result <= 0)
			throw new IllegalArgumentException("The parameter '" + name + "' must be greater than zero (was " + result + ").");

		return result;
	}
}
