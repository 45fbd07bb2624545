package org.elnomex.serialization;

/**
 * What ElnoMexWriter.getArrayInfo() finds out about an array type.
 */
public class ArrayInfoClass {
	public byte elementTypeCode;
	public byte commonType;
	public byte jaggedDim;
	public Class elementType;
}
