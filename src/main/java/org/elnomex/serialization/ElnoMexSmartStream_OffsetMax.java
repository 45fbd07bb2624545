/*
 * Holds the offset and usable byte count of a stream block, filled in by read_GetBlock.
 */
package org.elnomex.serialization;

public class ElnoMexSmartStream_OffsetMax {
    /**
     * Index where usable bytes start in the block array.
     */
    int _offset;
    int _maxBytes;

    public ElnoMexSmartStream_OffsetMax()
    {
        this(0, 0);
    }

    public ElnoMexSmartStream_OffsetMax(int offset, int maxBytes)
    {
        _offset = offset;
        _maxBytes = maxBytes;
    }

    public int getMaxBytes() { return _maxBytes; }

    public void setMaxBytes(int maxBytes)
    {
        this._maxBytes = maxBytes;
    }

    public int getOffset()
    {
        return _offset;
    }

    public void setOffset(int offset)
    {
        this._offset = offset;
    }
}
