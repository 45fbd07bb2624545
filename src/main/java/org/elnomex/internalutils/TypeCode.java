/*
 * Maps a value, or a Class object, to a one-byte type code for primitives, their wrappers, Date
 * and String, with OBJECT for anything else and EMPTY for null. isTheSameTypeCode compares two
 * values by those codes, then by class inheritance.
 */
package org.elnomex.internalutils;

import java.util.Date;

public class TypeCode
{
	public static final byte EMPTY = 0;
	public static final byte OBJECT = 1;
	public static final byte BOOLEAN = 2;
	public static final byte CHAR = 3;
	public static final byte BYTE = 4;
	public static final byte INT16 = 5;
	public static final byte INT32 = 6;
	public static final byte INT64 = 7;
	public static final byte SINGLE = 8;
	public static final byte DOUBLE = 9;
	public static final byte DECIMAL = 10;
	public static final byte DATETIME = 11;
	public static final byte STRING = 12;
	
	/**
	 * A Class argument is classified as the class it stands for, so getTypeCode(int.class) and
	 * getTypeCode(5) both return INT32; any Date subclass counts as DATETIME.
	 */
	public static byte getTypeCode(Object objVal)
	{
		if (objVal == null)
			return TypeCode.EMPTY;
		
		Class type = null;
		if (objVal.getClass() == Class.class)
			type = (Class) objVal;
		else
			type = objVal.getClass();
		
		if ((type == boolean.class) || (type == Boolean.class))
			return TypeCode.BOOLEAN;
		
		if ((type == char.class) || (type == Character.class))
			return TypeCode.CHAR;
		
		if ((type == byte.class) || (type == Byte.class))
			return TypeCode.BYTE;
		
		if ((type == short.class) || (type == Short.class))
			return TypeCode.INT16;
		
		if ((type == int.class) || (type == Integer.class))
			return TypeCode.INT32;
		
		if ((type == long.class) || (type == Long.class))
			return TypeCode.INT64;
		
		if ((type == float.class) || (type == Float.class))
			return TypeCode.SINGLE;
		
		if ((type == double.class) || (type == Double.class))
			return TypeCode.DOUBLE;
		
		if ((type == Date.class) || (Date.class.isAssignableFrom(type)))
			return TypeCode.DATETIME;

		if ((type == String.class) || (String.class.isAssignableFrom(type)))
			return TypeCode.STRING;

		return TypeCode.OBJECT;
	}
	
	/**
	 * Two nulls both give EMPTY and so return true. Unlisted types all share OBJECT, so an
	 * ArrayList and a HashMap compare true, while Integer 5 and Long 5 give INT32 and INT64, are
	 * unrelated classes, and compare false.
	 */
	public static boolean isTheSameTypeCode(Object objVal1, Object objVal2)
	{
		if (getTypeCode(objVal1) == getTypeCode(objVal2))
		{
			return true;
		}
		if (objVal1 == null || objVal2 == null)
		{
			return false;
		}
	//   true when Type2 derives from Type1:
		if (objVal1.getClass().isAssignableFrom(objVal2.getClass()))
		{
			return true;
		}
		
	//   true when Type1 derives from Type2:  
		if (objVal2.getClass().isAssignableFrom(objVal1.getClass()))
		{
			return true;
		}
		return false;
	}
}
