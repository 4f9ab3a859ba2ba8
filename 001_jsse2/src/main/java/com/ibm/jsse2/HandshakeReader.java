package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads handshake bytes from an input record, feeding them to the record's transcript.
 */
final class HandshakeReader {

    private final InputRecord record;

    HandshakeReader(InputRecord record) {
        this.record = record;
    }

    void read(byte[] bytes, int offset, int length) throws IOException {
        if (record.read(bytes, offset, length) != length) {
            throw new EOFException();
        }
        record.flushToTransport();
    }
}
