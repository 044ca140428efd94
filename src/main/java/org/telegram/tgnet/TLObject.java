/*
 * Base for TL objects; the empty readParams default suits types whose only stored content is their
 * id.
 */
package org.telegram.tgnet;

/**
 * An object that reads and writes itself: its constructor id, then its fields.
 */
public abstract class TLObject {

    public void readParams(NativeByteBuffer stream, boolean exception) {
    }

    public void serializeToStream(NativeByteBuffer stream) {
    }

    /**
     * The number of bytes that serializeToStream writes.
     */
    public int getObjectSize() {
        // For a FileLocation this counts 4 + 8 + 4 = 16 bytes without writing any.
        final NativeByteBuffer counter = new NativeByteBuffer(true);
        serializeToStream(counter);
        return counter.size;
    }
}
