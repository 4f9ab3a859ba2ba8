package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * The handshake transcript: the handshake bytes the records consumed or sent, in order.
 */
final class Transport extends ByteArrayOutputStream {

    void update(byte[] data, int offset, int length) {
        write(data, offset, length);
    }
}
