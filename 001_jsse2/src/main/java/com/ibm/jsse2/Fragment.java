package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The application data of one wrap: the source buffers it is taken from, and the buffer
 * the records are written into.
 */
final class Fragment {

    final ByteBuffer buffer;

    private final ByteBuffer[] sources;

    private int index;

    private final int end;

    Fragment(ByteBuffer[] sources, int offset, int length, ByteBuffer buffer) {
        this.sources = sources;
        this.index = offset;
        this.end = offset + length;
        this.buffer = buffer;
    }

    int remaining() {
        int remaining = 0;
        for (int i = index; i < end; i++) {
            remaining += sources[i].remaining();
        }
        return remaining;
    }

    /**
     * Moves past the source buffers that are used up.
     */
    void advance() {
        while (index < end && !sources[index].hasRemaining()) {
            index++;
        }
    }

    /**
     * Copies the given number of application bytes into the buffer.
     */
    void fill(int length) {
        while (length > 0) {
            advance();
            ByteBuffer source = sources[index];
            int count = Math.min(length, source.remaining());
            ByteBuffer part = source.duplicate();
            part.limit(part.position() + count);
            buffer.put(part);
            source.position(source.position() + count);
            length -= count;
        }
    }
}
