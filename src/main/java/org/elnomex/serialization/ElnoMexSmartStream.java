package org.elnomex.serialization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elnomex.internalutils.Allocator;
import org.elnomex.internalutils.ThrowHelper;

/**
 * A growable in-memory stream made of equally sized blocks (a power of two bytes each), with an independent
 * read position and write position, both absolute. Moving the write position back and writing again
 * overwrites the bytes in place; the stream is shortened only by setLength(). Reads may be limited to a part
 * of the stream by read_PushLimit().
 */
public class ElnoMexSmartStream {
	static final int DEFAULT_BLOCK_SIZE_LOG2 = 12;
	static final int MAX_BLOCK_SIZE_LOG2 = 30;

	final int _blockSizeLog2;
	final int _blockSize;
	final List<byte[]> _blocks = new ArrayList<byte[]>();
	long _length;
	long _readPosition;
	long _writePosition;
	long _readLimit = Long.MAX_VALUE;
	final List<Long> _readLimits = new ArrayList<Long>();
	Object _tag;

	public ElnoMexSmartStream() {
		this(1 << DEFAULT_BLOCK_SIZE_LOG2);
	}

	/**
	 * @param initialSize
	 *            - the size of a block, rounded up to a power of two.
	 */
	public ElnoMexSmartStream(int initialSize) {
		// The block size must be 1 to 2^30 bytes.
		if (initialSize <= 0 || initialSize > (1 << MAX_BLOCK_SIZE_LOG2)) {
			throw ThrowHelper.Stream_BlockSizeOutOfRange(1, 1 << MAX_BLOCK_SIZE_LOG2);
		}
		int sizeLog2 = 0;
		// Rounds up to a power of two: 1000 gives sizeLog2 10 and 1024-byte blocks, and 4096 stays
		// 4096.
		while ((1 << sizeLog2) < initialSize) {
			sizeLog2++;
		}
		_blockSizeLog2 = sizeLog2;
		_blockSize = 1 << sizeLog2;
	}

	public long getLength() {
		return _length;
	}

	/**
	 * Truncates the stream; the read and write positions are clamped to the new length.
	 */
	public void setLength(long length) {
		// The length can only shrink. Blocks are kept, and positions past the new length are
		// pulled back.
		if (length < 0 || length > _length) {
			throw ThrowHelper.Stream_PositionOutOfRange(0, _length);
		}
		_length = length;
		_readPosition = Math.min(_readPosition, length);
		_writePosition = Math.min(_writePosition, length);
	}

	public long getRead_Position() {
		return _readPosition;
	}

	public void setRead_Position(long position) {
		// The position may equal the length, which is the end of the stream.
		if (position < 0 || position > _length) {
			throw ThrowHelper.Stream_PositionOutOfRange(0, _length);
		}
		_readPosition = position;
	}

	public long getWrite_Position() {
		return _writePosition;
	}

	public void setWrite_Position(long position) {
		if (position < 0 || position > _length) {
			throw ThrowHelper.Stream_PositionOutOfRange(0, _length);
		}
		_writePosition = position;
	}

	/**
	 * Returns the number of bytes that can be read before the end of the stream or the current read limit.
	 */
	public long getRead_RemainingBytes() {
		// The result is clamped at 0 because a pushed limit may lie before the read position.
		return Math.max(Math.min(_length, _readLimit) - _readPosition, 0);
	}

	public Object getTag() {
		return _tag;
	}

	public void setTag(Object tag) {
		_tag = tag;
	}

	/**
	 * Returns the number of blocks that hold the stream's bytes.
	 */
	public int getBuffersCount() {
		// This is ceiling division. With 4096-byte blocks, 5000 bytes give 2 blocks and 0 bytes
		// give 0.
		return (int) ((_length + _blockSize - 1) >> _blockSizeLog2);
	}

	public byte[] getFirstBuffer() {
		// With no block allocated yet, List.get throws.
		return _blocks.get(0);
	}

	/**
	 * Returns arrays that hold exactly the stream's bytes, in order.
	 */
	public List<byte[]> getArraySegment() {
		List<byte[]> segment = new ArrayList<byte[]>();
		for (long position = 0; position < _length; position += _blockSize) {
			byte[] block = _blocks.get((int) (position >> _blockSizeLog2));
			// Full blocks are added as the stream's own arrays. Only the last, partial block is
			// copied and trimmed to the length.
			segment.add(_length - position >= _blockSize ? block : Arrays.copyOf(block, (int) (_length - position)));
		}
		return segment;
	}

	//
	// Reading.
	//

	public void read_EnsureRemainingBytes(long count) {
		if (getRead_RemainingBytes() < count) {
			throw ThrowHelper.Stream_EndOfStream();
		}
	}

	/**
	 * Returns the block at the read position; out receives the offset of the read position in it and the number
	 * of readable bytes from there. Where fewer than 8 readable bytes are left in the block and more follow,
	 * a copy of the bytes across the block boundary is returned instead, so that a character split by the
	 * boundary can be decoded.
	 */
	public byte[] read_GetBlock(ElnoMexSmartStream_OffsetMax out) {
		long remaining = getRead_RemainingBytes();
		if (remaining == 0) {
			throw ThrowHelper.Stream_EndOfStream();
		}
		// The mask works because the block size is a power of two. At 4096 bytes, position 5000 is
		// block 1, offset 904.
		int offset = (int) (_readPosition & (_blockSize - 1));
		int inBlock = _blockSize - offset;
		// The joined copy holds at most 16 bytes. It is a copy, so it starts at offset 0 at the
		// read position.
		if (inBlock < 8 && remaining > inBlock) {
			byte[] joined = new byte[(int) Math.min(remaining, 16)];
			copyOut(_readPosition, joined, 0, joined.length);
			out.setOffset(0);
			out.setMaxBytes(joined.length);
			return joined;
		}
		out.setOffset(offset);
		// The readable count is capped by the remaining bytes, so a pushed read limit also bounds
		// decoding.
		out.setMaxBytes((int) Math.min(remaining, inBlock));
		return _blocks.get((int) (_readPosition >> _blockSizeLog2));
	}

	/**
	 * Advances the read position over count bytes of the block returned by read_GetBlock().
	 */
	public void read_FinalizeBlockInternal(int count) {
		// The count is checked against the remaining bytes, not against the size of the returned
		// block.
		if (count < 0 || count > getRead_RemainingBytes()) {
			throw ThrowHelper.Stream_BlockSizeOutOfRange(0, getRead_RemainingBytes());
		}
		_readPosition += count;
	}

	public byte read_GetByte() {
		read_EnsureRemainingBytes(1);
		byte b = _blocks.get((int) (_readPosition >> _blockSizeLog2))[(int) (_readPosition & (_blockSize - 1))];
		_readPosition++;
		return b;
	}

	public byte[] read_GetBytes(int count) {
		if (count < 0) {
			throw ThrowHelper.CountNegative();
		}
		byte[] buffer = new byte[count];
		read_GetBytesInternal(buffer, 0, count);
		return buffer;
	}

	public void read_GetBytes(byte[] buffer, int offset, int count) {
		checkBuffer(buffer, offset, count);
		read_GetBytesInternal(buffer, offset, count);
	}

	/**
	 * No buffer checks are done here. Callers validate offset and count.
	 */
	public void read_GetBytesInternal(byte[] buffer, int offset, int count) {
		read_EnsureRemainingBytes(count);
		copyOut(_readPosition, buffer, offset, count);
		_readPosition += count;
	}

	public void read_GetBytesMax8(byte[] buffer, int offset, int count) {
		checkMax8(count);
		read_GetBytesInternal(buffer, offset, count);
	}

	/**
	 * Reads count (at most 8) bytes and stores them in reverse order.
	 */
	public void read_GetBytesMax8Reorder(byte[] buffer, int offset, int count) {
		checkMax8(count);
		byte[] bytes = new byte[count];
		read_GetBytesInternal(bytes, 0, count);
		// Bytes 01 02 03 04 are stored as 04 03 02 01.
		for (int i = 0; i < count; i++) {
			buffer[offset + i] = bytes[count - 1 - i];
		}
	}

	/**
	 * Limits reading to the bytes before end, until read_PopLimit(); limits nest.
	 */
	public void read_PushLimit(long start, long end) {
		// start is only validated. The new limit is min(outer, end), so nested limits never widen.
		if (start < 0 || start > end) {
			throw ThrowHelper.Stream_PositionOutOfRange(0, end);
		}
		_readLimits.add(_readLimit);
		_readLimit = Math.min(_readLimit, end);
	}

	public void read_PopLimit() {
		if (_readLimits.isEmpty()) {
			throw new IllegalStateException("No read limit has been pushed.");
		}
		// Restores the limit that was in force before the matching push.
		_readLimit = _readLimits.remove(_readLimits.size() - 1);
	}

	//
	// Writing.
	//

	/**
	 * Returns the block at the write position, with room for at least one byte; out receives the offset of the
	 * write position in it and the room from there. The bytes put there are committed by write_FinalizeBlock().
	 */
	public byte[] write_GetBlock(ElnoMexSmartStream_OffsetMax out) {
		// Allocates a new block when the write position sits on a block boundary.
		ensureCapacity(_writePosition + 1);
		int offset = (int) (_writePosition & (_blockSize - 1));
		out.setOffset(offset);
		out.setMaxBytes(_blockSize - offset);
		return _blocks.get((int) (_writePosition >> _blockSizeLog2));
	}

	/**
	 * Commits count bytes put in the block returned by write_GetBlock().
	 */
	public void write_FinalizeBlock(int count) {
		// The room is recomputed from the write position, so this must follow write_GetBlock with
		// no write in between.
		int room = _blockSize - (int) (_writePosition & (_blockSize - 1));
		if (count < 0 || count > room) {
			throw ThrowHelper.Stream_BlockSizeOutOfRange(0, room);
		}
		advanceWrite(count);
	}

	/**
	 * The stream writes straight into its blocks, there is nothing to flush.
	 */
	public void write_Flush() {
	}

	/**
	 * Writes count bytes of the source stream, starting at its absolute position offset.
	 */
	public void write_FromStream(ElnoMexSmartStream source, long offset, int count) {
		if (source == null) {
			throw new IllegalArgumentException("source");
		}
		// offset is a long, so offset + count cannot overflow here.
		if (offset < 0 || count < 0 || offset + count > source._length) {
			throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(offset, count, source._length);
		}
		// The bytes are copied out before any write, so the source may be this same stream even
		// with overlapping ranges.
		byte[] bytes = new byte[count];
		source.copyOut(offset, bytes, 0, count);
		write_PutBytesInternal(bytes, 0, count);
	}

	public void write_PutByte(byte b) {
		ensureCapacity(_writePosition + 1);
		_blocks.get((int) (_writePosition >> _blockSizeLog2))[(int) (_writePosition & (_blockSize - 1))] = b;
		advanceWrite(1);
	}

	public void write_PutBytes(byte[] buffer) {
		if (buffer == null) {
			throw new IllegalArgumentException("buffer");
		}
		write_PutBytesInternal(buffer, 0, buffer.length);
	}

	public void write_PutBytes(byte[] buffer, int length) {
		write_PutBytes(buffer, 0, length);
	}

	public void write_PutBytes(byte[] buffer, int offset, int length) {
		checkBuffer(buffer, offset, length);
		write_PutBytesInternal(buffer, offset, length);
	}

	public void write_PutBytesInternal(byte[] buffer, int offset, int length) {
		// All blocks are allocated before the copy starts.
		ensureCapacity(_writePosition + length);
		while (length > 0) {
			byte[] block = _blocks.get((int) (_writePosition >> _blockSizeLog2));
			int blockOffset = (int) (_writePosition & (_blockSize - 1));
			int bytes = Math.min(length, _blockSize - blockOffset);
			System.arraycopy(buffer, offset, block, blockOffset, bytes);
			offset += bytes;
			length -= bytes;
			advanceWrite(bytes);
		}
	}

	public void write_PutBytesMax8(byte[] buffer, int offset, int length) {
		checkMax8(length);
		write_PutBytesInternal(buffer, offset, length);
	}

	/**
	 * Writes length (at most 8) bytes in reverse order.
	 */
	public void write_PutBytesMax8Reorder(byte[] buffer, int offset, int length) {
		checkMax8(length);
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = buffer[offset + length - 1 - i];
		}
		write_PutBytesInternal(bytes, 0, length);
	}

	//
	// Helpers.
	//

	private void ensureCapacity(long capacity) {
		// The shift is done in long so large streams do not overflow. Indexing elsewhere assumes
		// every block holds _blockSize bytes.
		while (((long) _blocks.size() << _blockSizeLog2) < capacity) {
			_blocks.add(Allocator.getByteArray(_blockSizeLog2));
		}
	}

	private void advanceWrite(int count) {
		_writePosition += count;
		// Writing before the end overwrites in place. The length grows only when the write
		// position passes it.
		if (_writePosition > _length) {
			_length = _writePosition;
		}
	}

	/**
	 * No bounds checks are done here. Callers make sure position + count lies within the stream.
	 */
	private void copyOut(long position, byte[] buffer, int offset, int count) {
		while (count > 0) {
			byte[] block = _blocks.get((int) (position >> _blockSizeLog2));
			int blockOffset = (int) (position & (_blockSize - 1));
			int bytes = Math.min(count, _blockSize - blockOffset);
			System.arraycopy(block, blockOffset, buffer, offset, bytes);
			position += bytes;
			offset += bytes;
			count -= bytes;
		}
	}

	private static void checkBuffer(byte[] buffer, int offset, int count) {
		if (buffer == null) {
			throw new IllegalArgumentException("buffer");
		}
		if (offset < 0) {
			throw ThrowHelper.OffsetNegative();
		}
		if (count < 0) {
			throw ThrowHelper.CountNegative();
		}
		// The check is written as a subtraction so that offset + count cannot overflow int.
		if (buffer.length - offset < count) {
			throw ThrowHelper.OffsetPlusCountGreaterThanBufferLength(offset, count, buffer.length);
		}
	}

	private static void checkMax8(int count) {
		if (count < 0 || count > 8) {
			throw ThrowHelper.Stream_BlockSizeOutOfRange(0, 8);
		}
	}
}
