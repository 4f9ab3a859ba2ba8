package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The outbound queue of an engine: records waiting for the next wrap.
 */
final class Channel extends ArrayDeque<ByteBuffer> {

    private static final long serialVersionUID = 1L;

    void writeRecord(ByteBuffer record) {
        add(record);
    }
}
