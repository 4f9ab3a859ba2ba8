package com.ibm.jsse2;

/**
 * Writes handshake bytes into a handshake output record.
 */
final class HandshakeWriter {

    private final OutputRecord record;

    HandshakeWriter(OutputRecord record) {
        this.record = record;
    }

    void write(byte[] bytes, int offset, int length) {
        record.write(bytes, offset, length);
    }
}
