/*
 * Byte constants numbering the value kinds of the native serialization format, from 0 to 15.
 */
package org.elnomex.connections.Native;

public class ElnoMexNativeCommonType
{ 
    //
    // Type codes used by the native serialization format.
    //

    public static final byte Default = 0;
    /**
     * Has the same value, 0, as Default, so the two cannot be told apart by value alone.
     */
    public static final byte BackReference = 0;

    public static final byte Boolean = 1;
    public static final byte Byte = 2;
    public static final byte Int16 = 3;
    public static final byte Int32 = 4;
    public static final byte Int64 = 5;
    public static final byte Single = 6;
    public static final byte Double = 7;

    public static final byte Decimal = 8;
    public static final byte DateTime = 9;
    public static final byte TimeSpan = 10;
    public static final byte Guid = 11;
    public static final byte Char = 12;
    public static final byte ComplexType = 13;
    /**
     * The two reserved codes fill the values left below 16.
     */
    public static final byte Reserved1 = 14;
    public static final byte Reserved2 = 15;
}
