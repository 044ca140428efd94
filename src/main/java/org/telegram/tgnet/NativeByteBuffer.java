/*
 * Serializes and deserializes TL objects over a heap ByteBuffer. A buffer made with a size or a
 * byte array reads and writes real bytes; the package-private counting constructor makes one with
 * no ByteBuffer at all, whose writes only add to size, which TLObject.getObjectSize reads.
 */
package org.telegram.tgnet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A byte buffer that TL objects are written to and read from, little-endian. A string is its UTF-8
 * length, then its bytes; length -1 stands for null. Reads with exception == false give 0, false or
 * null at the end of the data instead of throwing.
 */
public class NativeByteBuffer {

    /**
     * Writes advance its position; bindByteBuffer copies bytes 0 up to that position.
     */
    public ByteBuffer buffer;

    /**
     * Set for a buffer that only counts the bytes written to it.
     */
    private final boolean calculateSizeOnly;
    /**
     * Counts every byte written, in either mode.
     */
    int size;

    public NativeByteBuffer(int size) {
        buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        calculateSizeOnly = false;
    }

    /**
     * A buffer over stored bytes, positioned at their start.
     */
    public NativeByteBuffer(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        calculateSizeOnly = false;
    }

    NativeByteBuffer(boolean calculate) {
        calculateSizeOnly = calculate;
    }

    /**
     * Adds to size and tells the caller whether to skip the real write; in counting mode buffer is
     * null, so the write must be skipped.
     */
    private boolean counted(int count) {
        size += count;
        return calculateSizeOnly;
    }

    public void writeInt32(int x) {
        if (!counted(4)) {
            buffer.putInt(x);
        }
    }

    public void writeInt64(long x) {
        if (!counted(8)) {
            buffer.putLong(x);
        }
    }

    public void writeBool(boolean value) {
        if (!counted(1)) {
            buffer.put((byte) (value ? 1 : 0));
        }
    }

    public void writeBytes(byte[] b) {
        if (!counted(b.length)) {
            buffer.put(b);
        }
    }

    /**
     * A null string is written as length -1 with no bytes; "hé" is written as length 3, then its
     * three UTF-8 bytes.
     */
    public void writeString(String s) {
        if (s == null) {
            writeInt32(-1);
            return;
        }
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeInt32(b.length);
        writeBytes(b);
    }

    /**
     * Checks that count bytes remain before a read; short data throws when exception is true and
     * otherwise makes the caller return its default.
     */
    private boolean available(int count, boolean exception) {
        if (buffer.remaining() >= count) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("read past the end of the data");
        }
        return false;
    }

    public int readInt32(boolean exception) {
        return available(4, exception) ? buffer.getInt() : 0;
    }

    public long readInt64(boolean exception) {
        return available(8, exception) ? buffer.getLong() : 0;
    }

    public boolean readBool(boolean exception) {
        // The && skips the get when the byte is missing, so false comes back with nothing read.
        return available(1, exception) && buffer.get() != 0;
    }

    public String readString(boolean exception) {
        if (!available(4, exception)) {
            return null;
        }
        final int length = buffer.getInt();
        // A negative length, such as the -1 written for null, gives null with only the length
        // consumed; a length longer than the remaining data does the same when exception is false.
        if (length < 0 || !available(length, exception)) {
            return null;
        }
        final byte[] b = new byte[length];
        buffer.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Makes the buffer ready for another use.
     */
    public void reuse() {
        // The counting buffer has no ByteBuffer, so there is nothing to clear; clear resets the
        // position to 0 without zeroing the bytes.
        if (buffer != null) {
            buffer.clear();
        }
    }
}
