/*
 * Checks that a HandshakeRandom starts with the current time in seconds as a 4-byte big-endian
 * value. It checks that the random survives being written through HandshakeWriter into a handshake
 * record and read back through HandshakeReader, and that the same bytes reach the input's
 * Transport. It checks that the printed form begins with that time. It also checks
 * ByteArrayWrapper equality and hashing, and that a record too short for a random makes the reader
 * throw EOFException.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.security.SecureRandom;

import org.junit.Test;

public class HandshakeRandomTest {

    @Test
    public void randomGoesThroughHandshakeRecordsAndBack() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        HandshakeRandom random = new HandshakeRandom(new SecureRandom());
        // Rebuilds the unsigned 32-bit time from the first four bytes. The top byte is masked as a
        // long so that a set high bit cannot make the value negative.
        long time = ((random.bytes[0] & 0xffL) << 24) | ((random.bytes[1] & 0xff) << 16)
                | ((random.bytes[2] & 0xff) << 8) | (random.bytes[3] & 0xff);
        // A one-second tolerance covers the clock ticking between reading now and building the
        // random.
        assertTrue(Math.abs(time - now) <= 1);

        // written into a handshake record, sent, and read from the peer's record
        OutputRecord out = new OutputRecord((byte) 22);
        random.writeTo(new HandshakeWriter(out));
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        out.writeTo(wire, false, null);
        // The 32-byte random is the whole record content; the other 5 bytes are the header.
        assertEquals(5 + 32, wire.size());

        InputRecord in = new InputRecord();
        Transport received = new Transport();
        in.setTransport(received);
        in.processInput(new ByteArrayInputStream(wire.toByteArray()), null);
        HandshakeRandom copy = new HandshakeRandom(new HandshakeReader(in));
        assertArrayEquals(random.bytes, copy.bytes);
        assertArrayEquals(random.bytes, received.toByteArray());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        copy.printTo(new PrintStream(printed, true));
        assertTrue(printed.toString().startsWith(Long.toString(time)));

        ByteArrayWrapper wrapper = new ByteArrayWrapper(copy.bytes);
        assertEquals(wrapper, new ByteArrayWrapper(random.bytes.clone()));
        assertEquals(wrapper.hashCode(), new ByteArrayWrapper(random.bytes.clone()).hashCode());
        // A wrapper filled from a SecureRandom is expected to differ from the copy.
        assertFalse(wrapper.equals(new ByteArrayWrapper(true, new SecureRandom())));
        // Built with false and no random source, the wrapper holds no bytes.
        assertEquals(0, new ByteArrayWrapper(false, null).getLength());
    }

    @Test(expected = EOFException.class)
    public void readerRefusesAShortRecord() throws Exception {
        InputRecord in = new InputRecord();
        // The header announces a handshake record of version 3.1 with only 2 content bytes, far
        // short of the 32 a random needs.
        in.processInput(new ByteArrayInputStream(new byte[] { 22, 3, 1, 0, 2, 1, 2 }), null);
        new HandshakeRandom(new HandshakeReader(in));
    }
}
