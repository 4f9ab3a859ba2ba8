package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The 64-bit sequence number of the records sent or received under one cipher state.
 */
final class SequenceNumber {

    private long value;

    byte[] toBytes() {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    void increment() {
        value++;
    }
}
