/*
 * Adapts a ByteBuffer to an InputStream by reading from the buffer's current position, so each
 * read moves the position forward and the caller can see how many bytes were used;
 * EngineInputRecord.unwrap passes handshake records to its parser this way.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An input stream over the remaining bytes of a buffer, which it consumes.
 */
final class ByteBufferStream extends InputStream {

    private final ByteBuffer buffer;

    ByteBufferStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masking with 0xff maps the signed byte into 0..255, so a 0xFF byte comes back as 255 and
        // not as the end-of-stream value -1.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Gives back fewer bytes than asked for when the buffer holds less; for example, 100
        // requested with 30 remaining returns 30.
        int count = Math.min(length, buffer.remaining());
        buffer.get(bytes, offset, count);
        return count;
    }
}
