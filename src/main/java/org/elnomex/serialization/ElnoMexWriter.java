package org.elnomex.serialization;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.Date;

import org.elnomex.connections.Native.IElnoMexNativeSerializable;
import org.elnomex.connections.Native.ElnoMexNativeCommonType;
import org.elnomex.connections.Native.ElnoMexNativeSerializationContext;
import org.elnomex.connections.Native.ElnoMexNativeSerializer;
import org.elnomex.core.exception.ElnoMexSerializationException;
import org.elnomex.internalutils.Debug;
import org.elnomex.internalutils.ThrowHelper;
import org.elnomex.internalutils.Utils;
import org.elnomex.tools.ElnoMexGuid;

/**
 * 
 * This type implements a serialized data writer. This writer writes
 * primitive values, dates, guids, strings and arrays of them to a
 * ElnoMexSmartStream. Special primitives (magic signatures) are written by
 * ElnoMexWriter.writeMagic() methods. Using this information you can determine
 * on de-serialization side if data is corrupted or invalid.
 */
public class ElnoMexWriter {
	ElnoMexSmartStream _stream;
	Charset _encoding;
	CharsetEncoder _encoder;
	boolean _reorderBytes;

	public static final boolean HW_IS_BIG_ENDIAN = !ElnoMexWriter
			.isLittleEndian();
	public static final boolean HW_DOUBLE_WORDS_ARE_SWAPPED = ElnoMexWriter
			.doubleWordsAreSwapped();
	public static final boolean HW_IS_LITTLE_ENDIAN_MAYBE_MISALIGNED = ElnoMexWriter
			.isLittleEndian() && ElnoMexWriter.mayBeMisaligned();
	public static final boolean HW_MAYBE_MISALIGNED = ElnoMexWriter
			.mayBeMisaligned();

	/**
	 * An auxiliary consant big int value.
	 */
	public static final BigInteger BIG_INTEGER_0X80 = new BigInteger("128", 10);

	private static final Charset _utf8Encoding = Charset.forName("UTF-8");

	private static volatile byte[] _misalignmentTestBuffer;

	/**
	 * The elnoMexWriter constructor.
	 * <p>
	 * This constructor creates new ElnoMexWriter for writing serialized objects
	 * to the custom stream.
	 * 
	 * @param stream
	 *            - ElnoMexSmartStream. A custom stream to which writer writes
	 *            serialized objects.
	 * @param encoding
	 *            - Encoding. String data encoding used by writer.
	 * @param isBigEndian
	 *            - Bool. Tells to writer to use big endian appearance in byte
	 *            sequence.
	 */
	public ElnoMexWriter(ElnoMexSmartStream stream, Charset encoding,
			boolean isBigEndian) {
		if (stream == null) {
			throw new IllegalArgumentException("ElnoMexSmartStream");
		}
		if (encoding == null) {
			this._encoding = _utf8Encoding;
		} else {
			// Encodings whose encoder may produce more than 8 bytes for a single char are refused.
			// A null encoding falls back to UTF-8.
			if (encoding.newEncoder().maxBytesPerChar() > 8) {
				throw ThrowHelper.Writer_EncodingMaxByteCountInvalid();
			}

			this._encoding = encoding;
		}

		this._stream = stream;
		// Values are always built big-endian in a local buffer. Bytes are reversed only when the
		// requested order differs from HW_IS_BIG_ENDIAN.
		this._reorderBytes = isBigEndian != ElnoMexWriter.HW_IS_BIG_ENDIAN;
	}

	/**
	 * The elnoMexWriter constructor.
	 * <p>
	 * This constructor creates new ElnoMexWriter for writing serialized objects
	 * to the custom stream.
	 * 
	 * @param stream
	 *            - ElnoMexSmartStream. A custom stream to which writer writes
	 *            serialized objects.
	 */
	public ElnoMexWriter(ElnoMexSmartStream stream) {
		this(stream, null, false);
	}

	/**
	 * A elnoMexWriter stream getter.
	 * <p>
	 * This method returns private elnoMexWriter stream into which elnoMexWriter
	 * serializes objects.
	 */
	public ElnoMexSmartStream getStream() {
		return this._stream;
	}

	/**
	 * A internal encoding getter.
	 * <p>
	 * This method returns encoding which this writer inernaly uses in byte
	 * sequence conversions for strings.
	 */
	public Charset getEncoding() {
		return this._encoding;
	}

	/**
	 * Internal bytes appearance.
	 * <p>
	 * This method returns boolean value which reports in what kind of byte
	 * appearance objects are written.
	 */
	public boolean isBigEndian() {
		// Undoes the comparison made in the constructor to recover the requested byte order.
		return this._reorderBytes != ElnoMexWriter.HW_IS_BIG_ENDIAN;
	}

	/**
	 * The boolean writing method.
	 * <p>
	 * This method allows writing bool value into data stream. if b is true then
	 * one (1) is written, otherwise zero (0) is written.
	 */
	public void write(boolean b) {
		this._stream.write_PutByte(b ? (byte) 0x01 : (byte) 0x00);
	}

	/**
	 * The signed byte writing method.
	 * <p>
	 * This method allows writing signed byte value into data stream.
	 */
	public void write(byte b) {
		this._stream.write_PutByte(b);
	}

	/**
	 * The short value writing method.
	 * <p>
	 * This method allows writing short value into data stream.
	 */
	public void write(short s) {
		byte[] buff = new byte[2];

		// Most significant byte first. The reorder path reverses it for little-endian output.
		buff[0] = (byte) ((s) >> 8);
		buff[1] = (byte) ((s << 8) >> 8);

		if (!this._reorderBytes) {
			this._stream.write_PutBytesMax8(buff, 0, 2);
		} else {
			this._stream.write_PutBytesMax8Reorder(buff, 0, 2);
		}
	}

	/**
	 * The char value writing method.
	 * <p>
	 * This method allows writing char value into data stream as encoded
	 * character data without a length prefix.
	 */
	public void write(char ch) {
		this.writeStringInternal(new char[] { ch }, 0, 1, false);
	}

	/**
	 * The int value writing method.
	 * <p>
	 * This method allows writing int value into data stream.
	 */
	public void write(int i) {
		byte[] buff = new byte[4];

		// Fills buff from index 3 down to 0 while shifting i right, so buff[0] holds the most
		// significant byte.
		for (int a = 3; a >= 0; i >>= 8) {
			buff[a--] = (byte) (i);
		}

		if (!this._reorderBytes) {
			this._stream.write_PutBytesMax8(buff, 0, 4);
		} else {
			this._stream.write_PutBytesMax8Reorder(buff, 0, 4);
		}
	}

	/**
	 * The long value writing method.
	 * <p>
	 * This method allows writing long value into data stream.
	 */
	public void write(long l) {
		byte[] buff = new byte[8];

		for (int a = 7; a >= 0; l >>= 8) {
			buff[a--] = (byte) (l);
		}

		if (!this._reorderBytes) {
			this._stream.write_PutBytesMax8(buff, 0, 8);
		} else {
			this._stream.write_PutBytesMax8Reorder(buff, 0, 8);
		}
	}

	/**
	 * The 4-byte (single precision) floating point number writing method.
	 * <p>
	 * This method allows writing 4-byte floating point value into data stream.
	 */
	public void write(float f) {
		// Raw bits keep NaN payloads exactly as they are, unlike floatToIntBits.
		this.write(Float.floatToRawIntBits(f));
	}

	/**
	 * The 8-byte (double precision) floating point number writing method.
	 * <p>
	 * This method allows writing 8-byte floating point value into data stream.
	 */
	public void write(double d) {
		this.write(Double.doubleToRawLongBits(d));
	}

	/**
	 * The Date writing method.
	 * <p>
	 * This method allows writing deate value into data stream. The date values a
	 * stored internally as 8-byte (eight byte) long value.
	 */
	public void write(Date date) {
		// Written as the long millisecond value returned by getTime().
		this.write(date.getTime());
	}

	/**
	 * The GUID writing method.
	 * <p>
	 * This method allows writing guid value into data stream. The guid values
	 * are stored internally as 16-byte (sixteen byte) assembly.
	 */
	public void write(ElnoMexGuid guid) {
		byte[] byteArray = guid.toByteArray();
		// Only the first three fields (4, 2 and 2 bytes) are reversed for the other byte order.
		// The last 8 bytes are written as they are.
		if (this._reorderBytes) {
			ElnoMexWriter.reorderInt32(byteArray);
			ElnoMexWriter.reorderInt16(byteArray, 4);
			ElnoMexWriter.reorderInt16(byteArray, 6);
		}
		this._stream.write_PutBytesInternal(byteArray, 0, 16);
	}

	/**
	 * The raw data block writing method.
	 * <p>
	 * This method allows writing data buffer directly into data stream.
	 */
	public void writeRaw(byte[] buffer) {
		this._stream.write_PutBytes(buffer);
	}

	/**
	 * The raw data block writing method.
	 * <p>
	 * This method allows writing data buffer of some length directly into data
	 * stream.
	 */
	public void writeRaw(byte[] buffer, int length) {
		this._stream.write_PutBytes(buffer, length);
	}

	/**
	 * The raw data block writing method.
	 * <p>
	 * This method allows writing data buffer of some length from offset
	 * directly into data stream.
	 */
	public void writeRaw(byte[] buffer, int offset, int length) {
		this._stream.write_PutBytes(buffer, offset, length);
	}

	/**
	 * The raw characters array writing method.
	 * <p>
	 * This method allows writing char data array of specified size to the data
	 * stream without setting array size bytes before actual char data.
	 */
	public void writeRaw(char[] chars, int count) {
		if (chars == null) {
			throw new IllegalArgumentException("chars");
		}

		if (count < 0) {
			throw ThrowHelper.CountNegative();
		}

		this.writeStringInternal(chars, 0, count, false);
	}

	/**
	 * The raw characters array writing method.
	 * <p>
	 * This method allows writing specified size char data array starting from
	 * specified index to the data stream without setting array size bytes
	 * before actual char data.
	 */
	public void writeRaw(char[] chars, int index, int count) {
		if (chars == null) {
			throw new IllegalArgumentException("chars");
		}

		if (index < 0) {
			throw ThrowHelper.OffsetNegative();
		}

		if (count < 0) {
			throw ThrowHelper.CountNegative();
		}

		if (chars.length - index < count) {
			throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(index,
					count, chars.length);

		}

		this.writeStringInternal(chars, index, count, false);
	}

	/**
	 * Raw string writing method.
	 * <p>
	 * This method allows writing specified size char data starting from
	 * specified index to the data stream as a char array without setting char
	 * array size bytes before actual char data.
	 */
	public void writeRaw(String str, int index, int count) {
		if (str == null) {
			throw new IllegalArgumentException("str");
		}

		if (index < 0) {
			throw ThrowHelper.OffsetNegative();
		}

		if (count < 0) {
			throw ThrowHelper.CountNegative();
		}

		if (str.length() - index < count) {
			throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(index,
					count, str.length());
		}

		this.writeStringInternal(str.toCharArray(), index, count, false);
	}

	/**
	 * The raw collection data writing method.
	 * <p>
	 * This method validates its arguments; writing collections is not
	 * implemented yet.
	 */
	public void writeRaw(Collection array, int index, int count) {
		if (array == null) {
			throw new IllegalArgumentException("array");
		}

		if (index < 0) {
			throw ThrowHelper.OffsetNegative();
		}

		if (count < 0) {
			throw ThrowHelper.CountNegative();
		}

		if (array.size() - index < count) {
			throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(index,
					count, array.size());
		}

		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * The array of unknown type writing method.
	 * <p>
	 * This method allows writing array of any type to the data stream. This
	 * method test elements type in runtime. So using this method is less
	 * effective then special methods. elnoMex serializables array types are not
	 * supported in this method.
	 */
	public void writeArray(Object array) {
		if (array != null) {
			this.writeArrayInternal(array, 0, Array.getLength(array),
					array.getClass(), null);
		} else {
			// A null array is written as zet code -1, the single byte 1.
			this.writeZetCodeOfMinusOne();
		}
	}

	/**
	 * The array(in JAVA it can be either char,byte,short,int,long,float,double,IElnoMexNativeSerializable)
	 * writing method.
	 * <p>
	 * This method allows writing array of primitive values to the data stream.
	 * If number of elements is greater then remaining, an exception is thrown.
	 * Moving in array can be done by using a non-zero index argument.
	 */
	public void writeArray(Object array, int index, int count) {
		if (array != null) {
			if (index < 0) {
				throw ThrowHelper.OffsetNegative();
			}

			if (count < 0) {
				throw ThrowHelper.CountNegative();
			}

			if (Array.getLength(array) - index < count) {
				throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(index,
						count, Array.getLength(array));
			}

			this.writeArrayInternal(array, index, count, array.getClass(), null);
		} else {
			this.writeZetCodeOfMinusOne();
		}
	}

	/**
	 * Fills arrayInfo with the element type code, common type and jagged
	 * dimension of the given array type. Returns an error message if the array
	 * type is not supported, otherwise null.
	 */
	static String getArrayInfo(Class arrayType, ArrayInfoClass arrayInfo) {
		arrayInfo.elementTypeCode = 0;
		arrayInfo.commonType = 0;
		arrayInfo.jaggedDim = 1;
		arrayInfo.elementType = null;

		if (!arrayType.isArray())
			return "The type provided is not an array type";

		// jaggedDim counts array nesting levels: int[] gives 1, int[][] gives 2, and so on up to
		// 7, the most the 3-bit header field can hold.
		Class elementType = (arrayInfo.elementType = arrayType
				.getComponentType());

		while (elementType.isArray()) {
			arrayInfo.jaggedDim++;
			if (arrayInfo.jaggedDim > 7)
				return "Jagged array cannot have more than 7 dimensions";

			elementType = elementType.getComponentType();

		}

		if (elementType.isPrimitive()) {
			if (elementType == boolean.class) {
				arrayInfo.elementTypeCode = 1;
				// Booleans are written as one byte each, so they share the Byte common type.
				arrayInfo.commonType = ElnoMexNativeCommonType.Byte;
			} else if (elementType == char.class) {
				arrayInfo.elementTypeCode = 17;
				arrayInfo.commonType = ElnoMexNativeCommonType.Char;
			} else if (elementType == byte.class) {
				arrayInfo.elementTypeCode = 2;
				arrayInfo.commonType = ElnoMexNativeCommonType.Byte;
			} else if (elementType == short.class) {
				arrayInfo.elementTypeCode = 4;
				arrayInfo.commonType = ElnoMexNativeCommonType.Int16;
			} else if (elementType == int.class) {
				arrayInfo.elementTypeCode = 6;
				arrayInfo.commonType = ElnoMexNativeCommonType.Int32;
			} else if (elementType == long.class) {
				arrayInfo.elementTypeCode = 8;
				arrayInfo.commonType = ElnoMexNativeCommonType.Int64;
			} else if (elementType == float.class) {
				arrayInfo.elementTypeCode = 10;
				arrayInfo.commonType = ElnoMexNativeCommonType.Single;
			} else if (elementType == double.class) {
				arrayInfo.elementTypeCode = 11;
				arrayInfo.commonType = ElnoMexNativeCommonType.Double;
			} else if (elementType == void.class) {
				return "Array element type VOID is not supported";
 			} else {
				return "Array element type is not supported";
 			}
  		} else {			
			if (elementType == String.class) {
				// A string counts as one more dimension (a char sequence), so String[] has
				// jaggedDim 2. That is why strings allow only 6 array levels.
				if (arrayInfo.jaggedDim == 7) {
					return "Jagged array of strings cannot have more than 6 dimensions";
				}

				arrayInfo.jaggedDim++;
 				arrayInfo.elementTypeCode = 16;
				arrayInfo.commonType = ElnoMexNativeCommonType.Char;
			} else if (elementType == Date.class) {
				arrayInfo.elementTypeCode = 13;
				arrayInfo.commonType = ElnoMexNativeCommonType.DateTime;
			} else if (ElnoMexGuid.class.isAssignableFrom(elementType)) {
				arrayInfo.elementTypeCode = 15;
				arrayInfo.commonType = ElnoMexNativeCommonType.Guid;
			}else if (IElnoMexNativeSerializable.class.isAssignableFrom(elementType)) {
				arrayInfo.elementTypeCode = 18;
				arrayInfo.commonType = ElnoMexNativeCommonType.ComplexType;
 			} else {
				return "Array element type is not supported";
 			}
 		}
		
		return null;
	}

	/**
	 * The primitive types write method.
	 * <p>
	 * This method allows writing array of the specified primitive type to the
	 * data stream. Moving in array can be done by using non-zero index
	 * argument.
	 */
	public boolean writeArrayInternal(Object array, int index, int count,
			Class arrayType, ElnoMexNativeSerializationContext context) {
		Debug.assertTrue(
				((array == null) && (index == 0) && (count == 0))
						|| ((array != null) && (index >= 0) && (count >= 0) && ((Array.getLength(array) - index) >= count)));
		Debug.assertTrue((arrayType != null)
				&& ((array == null) || (array.getClass().equals(arrayType))));
		Debug.assertTrue((context == null) || (this == context.getWriter()));

		ArrayInfoClass arInfo = new ArrayInfoClass();

		String typeCheckError = ElnoMexWriter.getArrayInfo(arrayType, arInfo);

		// Without a context an unsupported type throws. With a context the method returns false
		// and writes nothing.
		if (typeCheckError != null) {
			if (context == null) {
				throw new ElnoMexSerializationException("Error writing the array: %s (array type '%s').", typeCheckError, arrayType.getName());
			} else {
				return false;
			}
		}

		if (context == null) {

			// Serializable element arrays need a context to serialize their elements, so they are
			// refused here.
			if ( arInfo.elementTypeCode == 18 ) {
				throw new  ElnoMexSerializationException( "Error writing the array: Array element type is not supported (array type '%s').", arrayType.getName() );
			}

			
			if (array != null) {
				// On any failure the stream is moved back to this position, so a half-written
				// array leaves nothing behind. The context path does no such rollback.
				long prevPosition = this._stream.getWrite_Position();

				try {
					this.writeArrayCore(array, index, count,
							null,
							arInfo.jaggedDim, arInfo.elementTypeCode,
							arInfo.commonType);
				} catch (Exception ex) {
					Debug.assertTrue(this._stream.getWrite_Position() >= prevPosition);
					this._stream.setWrite_Position(prevPosition);

					throw new RuntimeException(ex.getMessage());
				}
			} else {
				this.writeZetCodeOfMinusOne();
			}
		} else {
			if (array != null) {
				this.writeArrayCore(array, index, count, context,
						arInfo.jaggedDim, arInfo.elementTypeCode,
						arInfo.commonType);
			} else {
				Debug.assertTrue((0 < arInfo.jaggedDim)
						&& (arInfo.jaggedDim <= 7));

				// With a context, a null array is written as a header byte with 0x80 set, carrying
				// its common type and dimension. Without a context it is written as zet code -1.
				this.write((byte) (0x80 | (byte) (arInfo.commonType << 3) | (byte) arInfo.jaggedDim));
			}
		}

		return true;
	}

	void writeArrayCore(Object array, int index, int count,
			ElnoMexNativeSerializationContext context, byte jaggedDim,
			byte elementTypeCode, byte commonType) {
		Debug.assertTrue((array != null)
				&& ((Array.getLength(array) - index) >= count));
		Debug.assertTrue((index >= 0) && (count >= 0));
		Debug.assertTrue((jaggedDim > 0) && (jaggedDim <= 7));

		if (context != null) {
			// A non-negative result means this same array instance was already written at that
			// stream position. Only a back-reference is written in that case, not the data again.
			long backRefPos = context.getBackReference(array);

			if (backRefPos >= 0) {
				Debug.assertTrue(backRefPos < this._stream.getWrite_Position());

				this.write(ElnoMexNativeCommonType.BackReference);
				// This is measured after the BackReference byte is written, so the +1 makes the
				// offset relative to that tag byte. For example, an array written at 100 and
				// referenced at 200 gives -100.
				this.writeZetCode(
						(backRefPos - this._stream.getWrite_Position()) + 1L);

				return;
			}

			// The array is registered before its contents are written, so a nested reference to
			// the same array resolves to this header.
			context.addBackReference(array, this._stream.getWrite_Position());

			Debug.assertTrue((0 < jaggedDim) && (jaggedDim <= 7));

			// The header packs the common type above the 3 low bits holding jaggedDim (1..7). The
			// 0x80 bit stays clear here; it is set only for null arrays.
			this.write((byte) (((byte) (commonType << 3)) | jaggedDim));
		}

		this.writeZetCode(count);

		int offset = index;
		int fin = offset + count;

		if (count > 0) {
			// This is the leaf level: either a one-dimensional array, or a String[] whose elements
			// are written directly as strings.
			if ((jaggedDim == 1)
					|| ((jaggedDim == 2) && (elementTypeCode == 16))) {

				switch (elementTypeCode) {
				case 1:
					boolean[] arrayOfBools = ((boolean[]) array);

					for (; offset < fin; offset++)
						this.write(arrayOfBools[offset]);
					break;

				case 2:
					byte[] arrayOfBytes = (byte[]) array;

					// write_PutBytesMax8 takes at most 8 bytes, so longer blocks go through
					// write_PutBytesInternal.
					if (count > 8) {
						this._stream.write_PutBytesInternal(arrayOfBytes,
								offset, count);
					} else {
						this._stream.write_PutBytesMax8(arrayOfBytes, offset,
								count);
					}
					break;

				case 4:
					short[] arrayOfShorts = (short[]) array;

					for (; offset < fin; offset++)
						this.write(arrayOfShorts[offset]);
					break;

				case 6:
					int[] arrayOfInts = (int[]) array;

					for (; offset < fin; offset++)
						this.write(arrayOfInts[offset]);
					break;

				case 8:
					long[] arrayOfLongs = (long[]) array;

					for (; offset < fin; offset++)
						this.write(arrayOfLongs[offset]);
					break;

				case 10:
					float[] arrayOfSingles = (float[]) array;

					for (; offset < fin; offset++)
						this.write(arrayOfSingles[offset]);
					break;

				case 11:
					double[] arrayOfDoubles = (double[]) array;

					for (; offset < fin; offset++)
						this.write(arrayOfDoubles[offset]);
					break;

				case 13:
					Date[] arrayOfDates = (Date[]) array;

					for (; offset < fin; offset++)
						this.write(arrayOfDates[offset]);
					break;

				case 15:
					ElnoMexGuid[] arrayOfGuids = (ElnoMexGuid[]) array;

					for (; offset < fin; offset++)
						this.write(arrayOfGuids[offset]);
					break;

				case 16:
					String[] arrayOfStrings = (String[]) array;

					if (context == null) {
						for (; offset < fin; offset++)
							this.writeString(arrayOfStrings[offset]);
					} else {
						for (; offset < fin; offset++)
							ElnoMexNativeSerializer.serializeInternal(context,
									Utils.TYPE_STRING, arrayOfStrings[offset],
									String.class, true);
					}
					break;

				case 17:
					char[] arrayOfChars = (char[]) array;

					// The element count already written above is the char count, not the encoded
					// byte count. The chars are written with no second length prefix.
					this.writeStringInternal(arrayOfChars, offset, count,
							false);
					break;

				case 18:
					// Element code 18 reaches here only with a context, because writeArrayInternal
					// rejects it when context is null.
					Debug.assertTrue(context != null);
					IElnoMexNativeSerializable[] arrayOfSers = (IElnoMexNativeSerializable[]) array;

					for (; offset < fin; offset++)
						ElnoMexNativeSerializer.serializeInternal(context,
								Utils.TYPE_IELNOMEX_NATIVE_SERIALIZABLE,
								arrayOfSers[offset], Utils.TYPE_IELNOMEX_NATIVE_SERIALIZABLE, true);
					break;

				default:
					Debug.assertTrue(false);
					throw new IllegalArgumentException("Unsup ElementTypeCode!");
				}
			} else {
				// Each sub-array is written whole, from index 0 to its own length, one dimension
				// lower. index and count apply only to the outermost level.
				int subDim = jaggedDim - 1;

				for (; offset < fin; offset++) {
					Object subArr = Array.get(array, offset);

					if (subArr != null) {
						this.writeArrayCore(subArr, 0, Array.getLength(subArr),
								context, (byte) subDim, elementTypeCode,
								commonType);
					} else {
						// A null sub-array uses the same null encoding as a top-level null: zet
						// code -1 without a context, a 0x80 header with a context.
						if (context == null) {
							this.writeZetCodeOfMinusOne();
						} else {
							this.write((byte) (0x80
									| (byte) (commonType << 3) | (byte) subDim));
						}
					}
				}
			}
		}
	}

	/**
	 * The string writing method.
	 * <p>
	 * This method allows writing string to the data stream.
	 */
	public void writeString(String str) {
		if (str != null) {
			writeString(str.toCharArray());
		} else {
			this.writeZetCodeOfMinusOne();
		}
	}

	/**
	 * The string writing method.
	 * <p>
	 * This method allows writing a part of a string to the data stream.
	 */
	public void writeString(String str, final int index,
			int length) {
		if (str != null) {
			if (index < 0) {
				throw ThrowHelper.OffsetNegative();
			}

			if (length < 0) {
				throw ThrowHelper.CountNegative();
			}

			if (str.length() - index < length) {
				throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(index,
						length, str.length());
			}

			this.writeStringInternal(str.toCharArray(), index, length, true);
		} else {
			this.writeZetCodeOfMinusOne();
		}
	}

	/**
	 * The char writing method.
	 * <p>
	 * This method allows writing char to the data stream as a string with
	 * one character.
	 */
	public void writeString(char ch) {
		this.writeStringInternal(new char[] { ch }, 0, 1, true);
	}

	/**
	 * The array of char writing method.
	 * <p>
	 * This method allows writing array of char to the data stream.
	 */
	public void writeString(char[] chars) {
		if (chars != null) {
			this.writeString(chars, 0, chars.length);
		} else {
			this.writeZetCodeOfMinusOne();
		}
	}

	/**
	 * The array of char writing method.
	 * <p>
	 * This method allows writing the first length chars of an array to the
	 * data stream.
	 */
	public void writeString(char[] chars, int length) {
		if (chars != null) {
			this.writeString(chars, 0, length);
		} else {
			this.writeZetCodeOfMinusOne();
		}
	}

	/**
	 * The array of char writing method.
	 * <p>
	 * This method allows writing array of char to the data stream.
	 */
	public void writeString(char[] chars, int index, int length) {
		if (chars != null) {
			if (index < 0) {
				throw ThrowHelper.OffsetNegative();
			}

			if (length < 0) {
				throw ThrowHelper.CountNegative();
			}

			if (chars.length - index < length) {
				throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(index,
						length, chars.length);
			}

			this.writeStringInternal(chars, index, length, true);
		} else {
			this.writeZetCodeOfMinusOne();
		}
	}

	/**
	 * The internal array of char writing method.
	 * <p>
	 * This method allows writing array of char to the data stream. On failure
	 * the stream position is restored.
	 */
	public void writeStringInternal(char[] chars, int index, int length,
			boolean writeLength) {
		Debug.assertTrue(length >= 0);
		Debug.assertTrue((chars.length - index) >= length);

		// On failure the position is restored to before the length prefix, so a partial string is
		// never left in the stream.
		long prevPosition = this._stream.getWrite_Position();

		try {
			if (writeLength) {
				// The prefix is the number of chars, not the number of encoded bytes, so a reader
				// has to decode by char count.
				this.writeZetCode(length);
			}

			if (length == 0) {
				return;
			}

			Debug.assertTrue(chars != null);

			// The encoder is created on first use and reused for later strings. It is reset after
			// a failure so the next call starts cleanly.
			if (this._encoder == null) {
				this._encoder = this._encoding.newEncoder();
			}

			ByteBuffer e = _encoder
					.encode(CharBuffer.wrap(chars, index, length));

			// Only the first limit() bytes of the returned buffer hold encoder output; the backing
			// array may be longer.
			this._stream.write_PutBytes(e.array(), 0, e.limit());

            // The stream is flushed after every non-empty string write.
            this._stream.write_Flush();
		} catch (Exception ex) {
			Debug.assertTrue(this._stream.getWrite_Position() >= prevPosition);
			this._stream.setWrite_Position(prevPosition);

			if (this._encoder != null)
				this._encoder.reset();

			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * The 2 byte magic signature writing method.
	 * <p>
	 * This method allows writing magic signature to the data stream. Reading a
	 * magic signature from a data stream and verifying its validity allows
	 * determining, if data is valid for de-serialization.
	 */
	public void writeMagic(short magic) {
		this.write(magic);
	}

	/**
	 * The 4 byte magic signature writing method.
	 * <p>
	 * This method allows writing magic signature to the data stream. Reading a
	 * magic signature from a data stream and verifying its validity allows
	 * determining, if data is valid for de-serialization.
	 */
	public void writeMagic(int magic) {
		this.write(magic);
	}

	/**
	 * The 8 byte magic signature writing method.
	 * <p>
	 * This method allows writing magic signature to the data stream. Reading a
	 * magic signature from a data stream and verifying its validity allows
	 * determining, if data is valid for de-serialization.
	 */
	public void writeMagic(long magic) {
		this.write(magic);
	}

	private final int ZERO_BYTE_ARRAY_LENGTH = 64;
	private static volatile byte[] _zeroByteArray;

	/**
	 * The zero sequence writing method.
	 * <p>
	 * Length - is a number of zero bytes written to the data stream.
	 */
	public void writeZeroBytes(int length) {
		if (length < 0) {
			throw ThrowHelper.CountNegative();
		}

		// The shared buffer is created once and only ever read, so its contents stay zero.
		if (_zeroByteArray == null) {
			_zeroByteArray = new byte[ZERO_BYTE_ARRAY_LENGTH];
		} else {
			Debug.assertTrue(_zeroByteArray.length == ZERO_BYTE_ARRAY_LENGTH);
		}

		// Writes whole 64-byte chunks, then the rest. For example, 150 is written as 64 + 64 + 22,
		// and the 22 bytes go through write_PutBytesInternal.
		while (length >= ZERO_BYTE_ARRAY_LENGTH) {
			this._stream.write_PutBytesInternal(_zeroByteArray, 0,
					ZERO_BYTE_ARRAY_LENGTH);
			length -= ZERO_BYTE_ARRAY_LENGTH;
		}

		// Remainders of 8 bytes or fewer (including 0) use write_PutBytesMax8, which is limited to
		// 8 bytes.
		if (length > 8) {
			this._stream.write_PutBytesInternal(_zeroByteArray, 0, length);
		} else {
			this._stream.write_PutBytesMax8(_zeroByteArray, 0, length);
		}
	}

	/**
	 * The auxiliary array length writing method.
	 * <p>
	 * This method allows writing 32-bit number to the data stream using zet
	 * code.
	 */
	public void writeZetCode(int length) {
		long num;

		// Same zig-zag mapping as the long overload, done in a long so that 2n cannot overflow. -1
		// maps to 1, which is the single byte writeZetCodeOfMinusOne emits.
		if (length >= 0) {
			num = 2L * Utils.getUnsignedInt(length);
		} else {
			num = 2L * Utils.getUnsignedInt(-(length + 1)) + 1;
		}

		if (num < 0x80) {
			this._stream.write_PutByte((byte) num);
		} else {
			// The largest code is below 2^32, and 7-bit groups need at most 5 bytes for that.
			byte[] buffer = new byte[5];

			int bufferIndex = 0;

			// Groups are written low-order first, each with 0x80 set to mean "more follows". For
			// example, length 64 gives code 128, written as 0x80 0x01.
			do {
				buffer[bufferIndex++] = (byte) (num | 0x80L);

				num >>= 7;
			} while (num > 127L);

			buffer[bufferIndex++] = (byte) num;

			this._stream.write_PutBytesMax8(buffer, 0, bufferIndex);
		}
	}

	/**
	 * The auxiliary array length writing method.
	 * <p>
	 * This method allows writing 64-bit number to the data stream using zet
	 * code.
	 */
	public void writeZetCode(long length) {
		// Uses BigInteger because the zig-zag code of a long needs up to 64 bits, one more than a
		// signed long can hold. For example, Long.MIN_VALUE maps to 2^64 - 1.
		BigInteger num;

		if (length >= 0) {
			// Non-negative values map to even codes (2n) and negative values to odd codes
			// (2(-n-1)+1). So 0 becomes 0, -1 becomes 1, 1 becomes 2 and -2 becomes 3.
			num = Utils.getUnsignedLong(length).shiftLeft(1);
		} else {
			num = Utils.getUnsignedLong(-(length + 1)).shiftLeft(1).setBit(0);
		}

		// Codes below 128 fit in one byte with the continuation bit clear.
		if (num.bitLength() < 8) {
			this._stream.write_PutByte(num.byteValue());
		} else {
			// A 64-bit code in 7-bit groups takes at most ceil(64/7) = 10 bytes.
			byte[] buffer = new byte[10];
			int bufferIndex = 0;

			do {
				buffer[bufferIndex++] = num.or(BIG_INTEGER_0X80).byteValue();

				num = num.shiftRight(7);
			} while (num.bitLength() > 7);

			buffer[bufferIndex++] = num.byteValue();

			// write_PutBytesMax8 is only ever given 8 bytes or fewer, so longer codes go through
			// write_PutBytesInternal.
			if (bufferIndex <= 8) {
				this._stream.write_PutBytesMax8(buffer, 0, bufferIndex);
			} else {
				this._stream.write_PutBytesInternal(buffer, 0, bufferIndex);
			}
		}
	}

	/**
	 * Writes the zet code of -1, which marks a null value.
	 */
	public void writeZetCodeOfMinusOne() {
		this._stream.write_PutByte((byte) 1);
	}

	public void flush() {
		this._stream.write_Flush();
	}

	/**
	 * These return fixed values, so HW_IS_BIG_ENDIAN is always true and HW_MAYBE_MISALIGNED is
	 * always true.
	 */
	static boolean isLittleEndian() {
		return false;
	}
	static boolean doubleWordsAreSwapped() {
		return false;
	}

	static boolean mayBeMisaligned() {
		return true;
	}
	
 	static void reorderInt16(Object src) {
		reorderInt16(src, 0);
	}

	static void reorderInt32(Object src) {
		reorderInt32(src, 0);
	}

	static void reorderInt64(Object src) {
		reorderInt64(src, 0);
	}

	/**
	 * Swaps bytes in place within src, which must be a byte[] with at least start + 2 elements.
	 * The 32- and 64-bit versions reverse 4 and 8 bytes the same way.
	 */
	static void reorderInt16(Object src, int start) {
		byte[] srcArray = (byte[]) src;
		byte tmp = srcArray[start + 1];
		srcArray[start + 1] = srcArray[start + 0];
		srcArray[start + 0] = tmp;
	}

	static void reorderInt32(Object src, int start) {
		byte[] srcArray = (byte[]) src;
		byte tmp = srcArray[start + 0];
		srcArray[start + 0] = srcArray[start + 3];
		srcArray[start + 3] = tmp;

		tmp = srcArray[start + 1];
		srcArray[start + 1] = srcArray[start + 2];
		srcArray[start + 2] = tmp;
	}

	static void reorderInt64(Object src, int start) {
		byte[] srcArray = (byte[]) src;

		byte tmp = srcArray[start + 0];
		srcArray[start + 0] = srcArray[start + 7];
		srcArray[start + 7] = tmp;

		tmp = srcArray[start + 1];
		srcArray[start + 1] = srcArray[start + 6];
		srcArray[start + 6] = tmp;

		tmp = srcArray[start + 2];
		srcArray[start + 2] = srcArray[start + 5];
		srcArray[start + 5] = tmp;

		tmp = srcArray[start + 3];
		srcArray[start + 3] = srcArray[start + 4];
		srcArray[start + 4] = tmp;
	}
}
