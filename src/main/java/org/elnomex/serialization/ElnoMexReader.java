/*
 * Reads primitive values, strings, GUIDs, dates and arrays from an ElnoMexSmartStream in a chosen
 * charset and byte order. Multi-byte numbers come from the stream's Max8 byte reads, switched to
 * the Reorder variant when the requested order differs from the hardware order. Strings, char
 * arrays and array lengths are prefixed by a zigzag variable-length count read by
 * readZetCodeAsInt32. Strings are decoded block by block with one lazily created CharsetDecoder
 * that is kept across calls. Most composite reads save the stream position first and restore it on
 * failure, so a failed read leaves the stream where it started.
 */
package org.elnomex.serialization;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Date;

import org.elnomex.connections.Native.IElnoMexNativeSerializable;
import org.elnomex.connections.Native.ElnoMexNativeDeserializationContext;
import org.elnomex.connections.Native.ElnoMexNativeSerializer;
import org.elnomex.core.exception.ElnoMexSerializationException;
import org.elnomex.internalutils.Debug;
import org.elnomex.internalutils.ThrowHelper;
import org.elnomex.internalutils.Utils;
import org.elnomex.tools.ElnoMexGuid;

public class ElnoMexReader
{
	ElnoMexSmartStream _stream;
	
	Charset _encoding;
	CharsetDecoder _decoder;	// Created lazily from _encoding.
	
	/**
	 * True when the requested byte order differs from ElnoMexWriter.HW_IS_BIG_ENDIAN; every
	 * multi-byte numeric read then uses read_GetBytesMax8Reorder instead of read_GetBytesMax8.
	 */
	boolean _reorderBytes;

    public ElnoMexReader(ElnoMexSmartStream stream, Charset encoding, boolean bigEndian)
    {
        if (stream == null) { throw new IllegalArgumentException("stream"); }

        if (encoding == null)
		{
			_encoding = _utf8Encoding;
		}
		else
		{
			// Encodings needing more than 8 bytes per char are not supported.
			if (encoding.newEncoder().maxBytesPerChar() > 8.0F)
			{
				throw ThrowHelper.Writer_EncodingMaxByteCountInvalid();
			}

			_encoding = encoding;
		}
		
		// If the desired byte order differs from the native byte order of the HW, the data is reordered.
		_reorderBytes = bigEndian != ElnoMexWriter.HW_IS_BIG_ENDIAN;
		
		_stream = stream;
	}
	
	public ElnoMexReader(ElnoMexSmartStream smartStream)
	{
	    // Defaults to UTF-8 and little-endian byte order.
		this(smartStream, null, false);
	}
	
	public ElnoMexSmartStream getStream() { return _stream; }
	public Charset getEncoding() { return _encoding; }
    /**
     * Inverts the constructor's XOR: with hardware little-endian (false) and _reorderBytes true,
     * false != true gives true, so the reader was created big-endian.
     */
    public boolean isBigEndian() { return _reorderBytes != ElnoMexWriter.HW_IS_BIG_ENDIAN; }

	public boolean readBoolean()
	{
	   // Any nonzero byte is true, not just 0x01.
	   return _stream.read_GetByte() != 0x00;
	}
	
	public byte readByte()
	{
	   return _stream.read_GetByte();
	}

	/**
	 * Decodes exactly one char with no length prefix; on failure the decoder is reset and the
	 * position restored so the stream is left unchanged.
	 */
	public char readChar()
	{
		long prevPosition = _stream.getRead_Position();

		try
		{
            char[] ch = new char[1];
            readStringInternal(ch, 0, 1);
            return ch[0];
		}
		catch (Exception ex)
		{
			resetDecoder();
			_stream.setRead_Position(prevPosition);
			throw new ElnoMexSerializationException(ex, "readChar()");
		}
	}

    public short readInt16()
    {
        byte[] buff = new byte[2];
        if (!_reorderBytes)
        {
            _stream.read_GetBytesMax8(buff, 0, 2);
        }
        else
        {
            _stream.read_GetBytesMax8Reorder(buff, 0, 2);
        }
        // Masking with 0xFF stops sign extension: bytes 0x12 and 0xFF give 0x12FF, whereas the raw
        // byte 0xFF would widen to -1 and overwrite the high byte.
        return (short) (((buff[0] & 0xFF) << 8) | (buff[1] & 0xFF));
    }
	
	public int readInt32()
	{
		byte[] buff = new byte[4];
        if (!_reorderBytes)
        {
            _stream.read_GetBytesMax8(buff, 0, 4);
        }
        else
        {
            _stream.read_GetBytesMax8Reorder(buff, 0, 4);
        }
	    // buff[0] becomes the most significant byte; any byte-order swap has already been done by
	    // the stream read.
	    return ((buff[0] & 0xFF) << 24 | (buff[1] & 0xFF) << 16 | (buff[2] & 0xFF) << 8 | (buff[3] & 0xFF));
	}
	
	public long readInt64()
	{
		byte[] buff = new byte[8];
        if (!_reorderBytes)
        {
            _stream.read_GetBytesMax8(buff, 0, 8);
        }
        else
        {
            _stream.read_GetBytesMax8Reorder(buff, 0, 8);
        }
        // Each byte is widened to long before shifting, because shifting an int by 32 or more
        // would wrap the shift distance.
        return ( (long) (buff[0] & 0xFF) << 56 | 
        	     (long) (buff[1] & 0xFF) << 48 | 
        	     (long) (buff[2] & 0xFF) << 40 | 
        	     (long) (buff[3] & 0xFF) << 32 | 
        	     (long) (buff[4] & 0xFF) << 24 | 
        	     (long) (buff[5] & 0xFF) << 16 | 
        	     (long) (buff[6] & 0xFF) << 8  | 
        	     (long) (buff[7] & 0xFF) );
	}
	
	public float readSingle()
	{
		// Goes through readInt32, so float bits get the same byte-order handling as integers.
		return Float.intBitsToFloat(readInt32());
	}
	
	public double readDouble()
	{
		return Double.longBitsToDouble(readInt64());
	}
	
	// Dates are read as 64 bit millisecond timestamps.
	public Date readDate()
	{
	    return new Date(readInt64());
	}
	
	/**
	 * The GUID bytes are read unswapped, then in reorder mode only the first three fields (4, 2
	 * and 2 bytes) are swapped; the last 8 bytes stay in stream order.
	 */
	public ElnoMexGuid readGuid()
	{
 	    byte[] guidByteArray = new byte[16];
        _stream.read_GetBytesInternal(guidByteArray, 0, 16);
        if (this._reorderBytes)
        {
            ElnoMexWriter.reorderInt32(guidByteArray);      // First 4 bytes are reordered.
            ElnoMexWriter.reorderInt16(guidByteArray, 4);   // Next 2 bytes are reordered.
            ElnoMexWriter.reorderInt16(guidByteArray, 6);   // The next 2 bytes are reordered.
        }
        return ElnoMexGuid.fromByteArray(guidByteArray);
    }
	
	public String readString()
	{
		return readString(Integer.MAX_VALUE); // default max length.
	}
	
	/**
	 * The prefix counts chars, not bytes: a negative prefix yields null, zero yields an empty
	 * string, and anything above maxLength fails before any allocation.
	 */
	public String readString(int maxLength)
	{
		if (maxLength < 0) { throw ThrowHelper.Reader_MaxLengthNegative(); }

        long prevPosition = this._stream.getRead_Position();
		try
		{
			int count = this.readZetCodeAsInt32();
			if (count < 0)
			{
				return null;
			}

			if (count == 0)
			{
				return "";
			}
			
			//Check length
			if (count > maxLength)
			{
                throw new ElnoMexSerializationException("Length of the string is greater than the maximum allowed length.");
			}

			// Called before the char array is allocated, so an oversized prefix is checked against
			// the stream before count chars are allocated.
			this._stream.read_EnsureRemainingBytes(count);
			
			char[] decodedChars = new char[count];
			readStringInternal(decodedChars, 0, count);
			
			return new String(decodedChars);
		}
		catch (Exception ex)
		{
			// Resetting the decoder and restoring the position also undoes the length prefix, so a
			// retry starts at the prefix again.
			resetDecoder();
			this._stream.setRead_Position(prevPosition);
			throw new ElnoMexSerializationException(ex, "readString");
		}
	}
	
	public char[] readStringAsCharArray()
	{
		return readStringAsCharArray(Integer.MAX_VALUE);		// default max length.
	}
	
	/**
	 * Unlike readString there is no zero-length shortcut: a prefix of 0 allocates an empty array,
	 * and readStringInternal returns at once for it.
	 */
	public char[] readStringAsCharArray(int maxLength)
	{
		if (maxLength < 0) { throw ThrowHelper.Reader_MaxLengthNegative(); }

		long prevPosition = this._stream.getRead_Position();
		try
		{
			int count = this.readZetCodeAsInt32();

			if (count < 0)
			{
				return null;
			}
			
			//Check length
			if (count > maxLength)
			{
                throw new ElnoMexSerializationException("Length of the string is greater than the maximum allowed length.");
			}

			this._stream.read_EnsureRemainingBytes(count);
			
			char[] decodedChars = new char[count];
			this.readStringInternal(decodedChars, 0, count);
			
			return decodedChars;
		}
		catch (Exception ex)
		{
			resetDecoder();
			this._stream.setRead_Position(prevPosition);
			throw new ElnoMexSerializationException(ex, "readStringAsCharArray");
		}
	}
	
	// Decodes charCount chars from the stream into chars, starting at offset.
	private void readStringInternal(char[] chars, int offset, int charCount)
	{
		// A non-positive count touches neither the decoder nor the stream, so empty reads create
		// no decoder.
		if (charCount <= 0) return;

		Debug.assertTrue(chars != null);
		
		//Create the decoder
		if (this._decoder == null)
		{
			// The decoder is kept and reused across calls; resetDecoder clears its state after a
			// failed read.
			_decoder = _encoding.newDecoder();
		}
		
		// Reused for every block: read_GetBlock fills in the block's start offset and usable byte
		// count on each pass.
		ElnoMexSmartStream_OffsetMax outPar = new ElnoMexSmartStream_OffsetMax();
		
	    int remaining = 0;
		int dstOffset = offset;
		int endOffset = offset + charCount;
		
		//Use the decoder to read block by block from the stream.
		do
		{
			byte[] byteBuffer = this._stream.read_GetBlock(outPar);
			int maxBytes = outPar.getMaxBytes();

			ByteBuffer decodeBytes = ByteBuffer.wrap(byteBuffer, outPar.getOffset(), maxBytes); // Byte buffer of the current block
			// The char window always spans from the next unfilled slot to the end of the request,
			// so a char decoded from a later block lands right after the previous ones.
			CharBuffer decodeText = CharBuffer.wrap(chars, dstOffset, endOffset - dstOffset); // Character buffer of the result array

			final int decodeBytesPos = decodeBytes.position();
			// endOfInput is true, so the decoder treats the current block as the complete input.
			CoderResult decodeResult = _decoder.decode(decodeBytes, decodeText, true);

			// An error before any byte of the block was taken: the bytes are not a valid string.
			if (decodeResult.isError() && decodeBytes.position() == decodeBytesPos)
				throw new ElnoMexSerializationException("The string bytes are not valid %s (%s).", _encoding.name(), decodeResult.toString());

			//Update information
			remaining = endOffset - decodeText.position();
			// An error after some bytes were decoded is not thrown here; those bytes are finalized
			// below, and the next pass starts at the bad byte, makes no progress and throws.
			dstOffset = decodeText.position();

			// Underflow means the block has been consumed; the stream must still hold enough bytes for the remaining chars.
			if (decodeResult == CoderResult.UNDERFLOW)
			{
				// This assumes each remaining char needs at least one byte: with 5 chars still to
				// decode and 3 bytes left, the read fails at once instead of looping.
				if (this._stream.getRead_RemainingBytes() < remaining)
					throw ThrowHelper.Stream_EndOfStream();
			}

			// Advance the stream by the number of bytes the decoder consumed.
			this._stream.read_FinalizeBlockInternal(decodeBytes.position() - decodeBytesPos);
		}
		while (remaining > 0);
	}

    /**
     * Plain bytes with no length prefix.
     */
    public byte[] readRaw(int count)
	{
	   return _stream.read_GetBytes(count);
	}

    public void readRaw(byte[] buffer, int offset, int count)
    {
        _stream.read_GetBytes(buffer, offset, count);
    }


    /**
     * Decodes count chars with no length prefix into the caller's buffer, with the same rollback
     * on failure as readString.
     */
    public void readRaw(char[] buffer, int offset, int count)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }
        if (offset < 0)
        {
            throw ThrowHelper.OffsetNegative();
        }
        if (count < 0)
        {
            throw ThrowHelper.CountNegative();
        }

        // Written as a subtraction so that a large offset plus count cannot overflow int and pass
        // the check.
        if (buffer.length - offset < count)
        {
            throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(offset, count, buffer.length);
        }

        long prevPosition = _stream.getRead_Position();

        try
        {
            readStringInternal(buffer, offset, count);
        }
        catch (Exception ex)
        {
            resetDecoder();
            _stream.setRead_Position(prevPosition);
            throw new ElnoMexSerializationException(ex, "readStringAsCharArray");
        }
    }

    /**
     * Lets readArrayInternal hand back a newly created array while its return value carries the
     * length.
     */
    public class ArrayWrapper  //helper class holding an array reference
    {
        public Object array;

        public ArrayWrapper(Object initVal)
        {
            array = initVal;
        }
    }

    public ArrayWrapper getNewArrayWrapper(Object obj)
    {
        return new ArrayWrapper(obj);
    }

    /**
     * Returns a new array, or null when the length prefix is negative, because the wrapper then
     * stays null.
     */
    public Object readArray(Class arrayType)
    {
        if (arrayType == null) { throw new IllegalArgumentException("arrayType"); }

        ArrayWrapper aw = new ArrayWrapper(null);
        readArrayInternal(aw,0, arrayType, null, (byte)0);

        return aw.array;
    }

    public int readArray(Object target,int offset)
    {
        // A null target only peeks: the length prefix is read and the position restored, so a
        // caller can size a buffer and then call again.
        if (target == null)
        {
            // Only peeks the array length without consuming it.
            long prevPosition = _stream.getRead_Position();
            int length = readZetCodeAsInt32();
            // Reset position
            _stream.setRead_Position(prevPosition);

            return length;
        }

        if (offset < 0)
        {
            throw ThrowHelper.OffsetNegative();
        }
        // An offset equal to the length is allowed; it is only valid if the stored array is empty.
        if (offset > Array.getLength(target))
        {
            throw ThrowHelper.OffsetGreaterThanBufferLength();
        }

        ArrayWrapper aw = new ArrayWrapper(target);

        int length = readArrayInternal(aw,offset, target.getClass(), null, (byte)0);

        target = aw.array;

        Debug.assertTrue(length >= -1); // LENGTH MAY BE 0!

        return length;
    }

    // Returns the array length, -1 for a null array, or -2 when the array type does not fit.
    public int readArrayInternal(ArrayWrapper arrayWrapper, int offset, Class arrayType, ElnoMexNativeDeserializationContext context, byte signature)
    {
        Debug.assertTrue(arrayType != null);
        Debug.assertTrue((arrayWrapper.array == null && offset == 0) || ((arrayWrapper.array != null && offset >= 0) && offset <= Array.getLength(arrayWrapper.array)));
        Debug.assertTrue(arrayWrapper.array == null || arrayWrapper.array.getClass() == arrayType);

        // getArrayInfo fills arInfo with element type, element type code, jagged dimension and
        // common type, and returns error text when the type can't be handled.
        ArrayInfoClass arInfo = new ArrayInfoClass();

        String typeCheckError = ElnoMexWriter.getArrayInfo(arrayType, arInfo);

        if (typeCheckError != null)
        {
            // Without a context a type mismatch is an error; with a context, -2 tells the caller
            // that this reader doesn't apply.
            if (context == null)
            {
                throw new ElnoMexSerializationException("Error reading the array: %s (array type '%s').",typeCheckError, arrayType.getName());
            }

            return -2;
        }

        // Without a context the layout is just length prefix then elements, and the caller may
        // supply a target array to fill.
        if (context == null)
        {
            // Native serializable elements can only be read with a deserialization context.
            if (arInfo.elementTypeCode == 18)
            {
                throw new ElnoMexSerializationException("Error reading the array: Array element type is not supported (array type '%s').",arrayType.getName());
            }

            long prevPosition = _stream.getRead_Position();
            try
            {
                int length  = readZetCodeAsInt32();
                if (length < 0)
                {
                    return -1; //null
                }

                if (arrayWrapper.array == null)
                {
                    // Each element takes at least one byte, so the stream must hold at least
                    // length bytes before length elements are allocated.
                    _stream.read_EnsureRemainingBytes(length);

                    arrayWrapper.array = Array.newInstance(arInfo.elementType, length);
                }
                else
                {
                    Debug.assertTrue(offset >= 0);
                    // When filling a supplied array, the stored elements must fit after offset:
                    // length 4, offset 2 and size 5 give 3 < 4 and fail.
                    if (Array.getLength(arrayWrapper.array) - offset < length)
                    {
                        throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(offset, length, Array.getLength(arrayWrapper.array));
                    }
                }

                if (length > 0)
                {
                    readArrayCore(arrayWrapper, offset, length, arrayType, arInfo.elementType, null, arInfo.elementTypeCode, arInfo.jaggedDim, arInfo.commonType);
                }

                return length;
            }
            catch (Exception ex)
            {
                _stream.setRead_Position(prevPosition);
                throw new ElnoMexSerializationException(ex, "readArrayInternal");
            }
        }
        else
        {
            // The context path always builds a new array and reads a signature byte the caller has
            // already taken.
            Debug.assertTrue(arrayWrapper.array == null);

            Debug.assertTrue(this == context.getReader());

            // The low 7 bits of the signature hold the common type and the jagged dimension.
            if ((signature&0x7f) != ((arInfo.commonType << 3)| arInfo.jaggedDim)) // then the type does not match
            {
                return -2;
            }

            if ( (signature&0x80) != 0) 	// the array is null
            {
                return -1; //null
            }

            // The signature byte has already been consumed.
            long streamPosition = _stream.getRead_Position() - 1;
            int length = this.readZetCodeAsInt32();
            if (length < 0)
            {
                // A negative length after a non-null signature means the data is corrupt, so
                // unlike the plain path it fails instead of returning null.
                throw ThrowHelper.NativeSerializer_LengthNegative(arrayType, streamPosition, signature);
            }

            _stream.read_EnsureRemainingBytes(length);

            // The array is registered under the signature byte's position before any element is
            // read.
            arrayWrapper.array = Array.newInstance(arInfo.elementType, length);

            //Back-reference
            context.addBackReference(streamPosition, arrayWrapper.array);

            if (length > 0)
            {
                readArrayCore(arrayWrapper, offset,length, arrayType, arInfo.elementType, context, arInfo.elementTypeCode, arInfo.jaggedDim, arInfo.commonType);
            }

            return length;
        }
    }

    /**
     * Byte widths of the fixed-size readers, used to check the whole array's size once before the
     * per-element loop.
     */
    private static class SizeOf { static int Short=2; static int Int=4; static int Long=8; static int Single=4; static int Double=8; static int Date=8; static int Guid=16; };

	
    /**
     * Fills count elements from offset: single-dimension arrays dispatch on the element type code,
     * string arrays are read as dimension 2, and other jagged layouts are rejected.
     */
    private void readArrayCore( ArrayWrapper arrayWrapper, int offset, int count, Class arrayType, Class elementType, ElnoMexNativeDeserializationContext context, byte elementTypeCode, byte jaggedDim, byte commonType)
    {
        Debug.assertTrue(arrayWrapper.array != null);
        Debug.assertTrue(offset >= 0 && count > 0 && Array.getLength(arrayWrapper.array) - offset >= count);

        Debug.assertTrue(arrayType != null && arrayWrapper.array.getClass() == arrayType);
        Debug.assertTrue(elementType != null && arrayWrapper.array.getClass().getComponentType() == elementType);
        Debug.assertTrue(jaggedDim > 0 && jaggedDim <= 7);

        int offsetPlusCount = offset + count;
        int i = offset;

        if (jaggedDim == 1)
        {
            switch(elementTypeCode)
            {
                case 17:
                    // Char elements are decoded as one run with no per-element prefix; on failure
                    // only the decoder is reset, and the caller's catch restores the position.
                    this._stream.read_EnsureRemainingBytes(count);
                    int charOffset = 0;
                    int charCount = -1;

                    try
                    {
                        char[] arrayOfChars = (char[])arrayWrapper.array;
                        charCount = count;
                        charOffset = offset;
                        readStringInternal(arrayOfChars, charOffset, charCount);
                    }
                    catch (Exception ex)
                    {
                        resetDecoder();
                    
                        throw new ElnoMexSerializationException(ex, "ReadArrayCore - Char array");
                    }
                    break;

                case 1:
                    this._stream.read_EnsureRemainingBytes(count);
                    boolean[] arrayOfBools = (boolean[])arrayWrapper.array;
                    // One byte per boolean, hence the check of count bytes.
                    for (; i < offsetPlusCount; i++)
                    {
                        arrayOfBools[i] = readBoolean();
                    }
                    break;

                case 2:
                    this._stream.read_EnsureRemainingBytes(count);
                    byte[] arrayOfBytes = (byte[]) arrayWrapper.array;
                    // Up to 8 bytes go through read_GetBytesMax8 and longer runs through
                    // read_GetBytesInternal; this type code never uses the reorder path.
                    if (count <= 8)
                    {
                        this._stream.read_GetBytesMax8(arrayOfBytes, offset, count);
                    }
                    else
                    {
                        this._stream.read_GetBytesInternal(arrayOfBytes, offset, count);
                    }
                    break;

                case 4:
                    // Shorts, ints, longs, floats, doubles, dates and GUIDs are read one element
                    // at a time, so byte order is applied per element.
                    this._stream.read_EnsureRemainingBytes(count * SizeOf.Short);
                    short[] arrayOfShorts = (short [])arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfShorts[i] = readInt16();
                    }
                    break;

                case 6:
                    this._stream.read_EnsureRemainingBytes(count * SizeOf.Int);
                    int[] arrayOfInts = (int[]) arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfInts[i] = readInt32();
                    }
                    break;

                case 8:
                    this._stream.read_EnsureRemainingBytes(count * SizeOf.Long);
                    long[] arrayOfLongs = (long[]) arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfLongs[i] = readInt64();
                    }
                    break;

                case 10:
                    this._stream.read_EnsureRemainingBytes(count * SizeOf.Single);
                    float[] arrayOfFloats = (float[])arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfFloats[i] = readSingle();
                    }
                    break;

                case 11:
                    this._stream.read_EnsureRemainingBytes(count * SizeOf.Double);
                    double[] arrayOfDoubles = (double[])arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfDoubles[i] = readDouble();
                    }
                    break;

                case 13:
                    this._stream.read_EnsureRemainingBytes(count * SizeOf.Date);
                    Date[] arrayOfDateTimes = (Date[]) arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfDateTimes[i] = readDate();
                    }
                    break;

                case 15:
                    this._stream.read_EnsureRemainingBytes(count * SizeOf.Guid);
                    ElnoMexGuid[] arrayOfGuids = (ElnoMexGuid[]) arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfGuids[i] = readGuid();
                    }
                    break;

                case 16:
                    // Type code 16 is only handled as dimension 2 below, so it has no
                    // single-dimension case.
                    throw ThrowHelper.HowTheHellWeGotHere(123);

                case 18:
                    Debug.assertTrue(IElnoMexNativeSerializable.class.isAssignableFrom(elementType));
                    // Each element is read by ElnoMexNativeSerializer through the context;
                    // getArrayInfo callers without a context are already rejected earlier.
                    Object[] arrayOfSers = (Object[]) arrayWrapper.array;
                    for ( ; i < offsetPlusCount; i++)
                    {
                        arrayOfSers[i] = ElnoMexNativeSerializer.deserializeInternal(context, elementType, true);
                    }
                    break;

                default:
                    throw ThrowHelper.HowTheHellWeGotHere(321);		// Unknown element type.
            }
        }
        else if (jaggedDim == 2 && elementTypeCode == 16)	// String arrays are read directly.
        {
            // Each string carries its own length prefix, so any element may come back null.
            Object[] arrayOfStrings = (Object[]) arrayWrapper.array;
            if (context == null)
            {
                for ( ; i < offsetPlusCount; i++)
                {
                    arrayOfStrings[i] = readString();
                }
            }
            else
            {
                for ( ; i < offsetPlusCount; i++)
                {
                    // With a context, each string goes through the native serializer, which is
                    // given the same context the array was read with.
                    arrayOfStrings[i] = ElnoMexNativeSerializer.deserializeInternal(context, Utils.TYPE_STRING, true);
                }
            }
        }
        else
        {
            // Any other jagged dimension, or dimension 2 with a non-string element, is rejected.
            throw new UnsupportedOperationException("Recursively read sub-arrays - Not yet implemented");
        }
    }

    /**
     * Compares a 16-bit value; a mismatch is passed to ThrowHelper with the stream and the object
     * being read.
     */
    public void consumeMagic(int expected, Object obj)
    {
        int actual = readInt16();
        if (actual != expected)
        {
            ThrowHelper.reader_MagicNumberInvalid(_stream, String.valueOf(expected), String.valueOf(actual), obj);
        }
    }

    public void consumeMagic(long expected, Object obj)
    {
        // Reads 32 bits and widens them to long for the comparison.
        long actual = readInt32();
        if (actual != expected)
        {
            ThrowHelper.reader_MagicNumberInvalid(_stream, String.valueOf(expected), String.valueOf(actual), obj);
        }
    }

	// Reads a zigzag-encoded variable length number of at most 32 bits (up to 5 bytes of 7 bits).
	public int readZetCodeAsInt32()
	{
		// On any failure the position goes back before the first byte, so a truncated number
		// consumes nothing.
		long prevPosition = _stream.getRead_Position();

		try
        {
            // Zigzag: byte 0x04 gives v = 4, even, so 2; byte 0x03 gives v = 3, odd, so -1 - 1 =
            // -2; bytes 0x81 0x01 give v = 1 | (1 << 7) = 129, so -1 - 64 = -65.
            long v = 0;

            int shift = 0;
            byte b;
            do
            {
                // Checked before each read, so the guard fires when a sixth byte would be needed.
                if (shift == 5 * 7)
                    throw new ElnoMexSerializationException("Z-encoded number is longer than 32 bits.");

                b = _stream.read_GetByte();
                v |= (Utils.getUnsignedInt(b & 0x7f)) << shift;

                shift += 7;
            }
            while ((b & 0x80) != 0);

            // After the loop the last byte is below 0x80; the fifth byte holds bits 28 to 31, so
            // 0x0F passes and 0x10 would exceed 32 bits.
            if (shift == 5 * 7 && b >= 0x10)	// The fifth byte may only carry the upper 4 bits.
            {
                throw new ElnoMexSerializationException("Z-encoded number is longer than 32 bits.");
            }

            // Even values are non-negative
            if ( ( (v) & 1) == 0)
                return (int)(v >> 1);

            // Odd values are negative
            return -1 - (int)(v >> 1);
        }
		catch (Exception ex)
		{
			_stream.setRead_Position(prevPosition);
			throw new ElnoMexSerializationException(ex, "readZetCodeAsInt32");
		}
	}
	
	// Reads a zigzag-encoded variable length number of up to 10 bytes of 7 bits.
	public long readZetCodeAsInt64()
	{
		
		// The value is built as a BigInteger because ten 7-bit groups can hold 70 bits, more than
		// a long.
		long prevPosition = _stream.getRead_Position();

		try
        {
            BigInteger v = BigInteger.ZERO;

            int shift = 0;
            byte b;
            do
            {
                if (shift == 10 * 7)
                    throw new ElnoMexSerializationException("Z-encoded number is longer than 64 bits.");

                b = _stream.read_GetByte();
                v = v.add(Utils.getUnsignedLong(b & 0x7fL).shiftLeft(shift));

                shift += 7;
            }
            while ((b & 0x80) != 0);

            // The tenth byte starts at bit 63, so only its lowest bit may be set.
            if (shift == 10 * 7 && b >= 0x02)
            {
                throw new ElnoMexSerializationException("Z-encoded number is longer than 64 bits.");
            }

            // Even values are non-negative
            if (v.and(BigInteger.ONE).equals(BigInteger.ZERO))
            {
            	// For values up to 64 bits, the shifted value fits in 63 bits, so longValue does
            	// not lose it.
            	return v.shiftRight(1).longValue();
            }

            // Odd values are negative
            return -1 - v.shiftRight(1).longValue();	 
        }
		catch (Exception ex)
		{
			_stream.setRead_Position(prevPosition);
			throw new ElnoMexSerializationException(ex, "readZetCodeAsInt64");
		}
	}
	
    /**
     * Called from the failure paths so the next string read starts with a fresh decoder state.
     */
    private void resetDecoder()
    {
    	try {
    		//If the decoder gets into an illegal state, it has to be reset.
    		if (_decoder != null) { _decoder.reset(); }
    	}
    	catch(Exception ex)
    	{
    		// Reset failures are ignored.
    	}
    	
    }


	/**
	 * Default charset when the constructor gets null.
	 */
	private static final Charset _utf8Encoding = Charset.forName("UTF-8");
	
}
