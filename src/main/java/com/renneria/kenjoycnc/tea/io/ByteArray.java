/*
 * Wraps a MINA IoBuffer that grows on write, giving position-based writes of bytes and ints plus
 * reads of the unread tail. Writes advance the position, so callers flip after writing to read
 * back from the start. copy, clone and toString all take the bytes between position and limit, and
 * clone and toString put the position back afterwards.
 */
package com.renneria.kenjoycnc.tea.io;

import org.apache.mina.core.buffer.IoBuffer;

public class ByteArray implements IDataInput, IDataOutput {
    private IoBuffer buffer;
    public ByteArray() {
        this(0);
    }

    public ByteArray(int initialCapacity) {
        buffer = IoBuffer.allocate(initialCapacity);
        // Auto-expand lets put calls grow the buffer past its capacity, so a ByteArray built with
        // capacity 0 still accepts writes.
        buffer.setAutoExpand(true);
    }

    public ByteArray(byte[] bytes) {
        buffer = IoBuffer.wrap(bytes);
        buffer.setAutoExpand(true);
    }

    public int available(){
        // Counts the bytes left to read: with limit 10 and position 4 this returns 6.
        return limit() - position();
    }

    public void writeByte(byte v) {
        buffer.put(v);
    }

    public void writeBytes(byte[] bytes){
        buffer.put(bytes);
    }

    public void setPosition(int v){
        buffer.position(v);
    }

    public int position() {
        return buffer.position();
    }

    public void writeInt(int v) {
        buffer.putInt(v);
    }

    public int limit(){
        return buffer.limit();
    }

    @Override
    public Object clone(){
        // copy reads the remaining bytes, so the position is put back to leave them unread here.
        final int position = buffer.position();
        final ByteArray that = copy();
        buffer.position(position);
        return that;
    }

    public int readUnsignedByte(){
        return buffer.getUnsigned();
    }

    public byte[] remainingBytes() {
        // Drains from position to limit and leaves the position at the limit, so callers that need
        // the bytes kept unread must reset it.
        byte[] dst = new byte[buffer.remaining()];
        buffer.get(dst,0,dst.length);
        return dst;
    }

    public void flip(){
        // Sets the limit to the current position and the position to zero, switching from writing
        // to reading what was written.
        buffer = buffer.flip();
    }

    public ByteArray copy(){
        // The new buffer holds only the unread bytes and starts at position zero, while this
        // buffer's position moves to its limit.
        ByteArray that = new ByteArray(remainingBytes());
        return that;
    }

    @Override
    public String toString(){
        final int position = buffer.position();
        final String remaining = HexDump.toHexString(remainingBytes());
        buffer.position(position);
        return remaining;
    }
}
