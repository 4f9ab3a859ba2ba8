/*
 * Exercises InputRecord parsing and OutputRecord writing. It reads a plain TLS record and converts
 * an SSLv2-format ClientHello into a TLS handshake record. It refuses malformed headers, writes a
 * ClientHello in SSLv2 form, and checks the handshake type of a record. The read helper sets a
 * Transport before processInput, so tests can compare what reached the transcript.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class InputRecordTest {

    private static InputRecord read(byte[] bytes, Transport transport) throws Exception {
        InputRecord record = new InputRecord();
        record.setTransport(transport);
        record.processInput(new ByteArrayInputStream(bytes), null);
        return record;
    }

    private static byte[] content(InputRecord record) {
        byte[] content = new byte[record.available()];
        record.read(content, 0, content.length);
        return content;
    }

    @Test
    public void readsATlsRecord() throws Exception {
        // The length field says 3, so the trailing 'd' is not part of the content.
        InputRecord record = read(new byte[] { 23, 3, 1, 0, 3, 'a', 'b', 'c', 'd' }, new Transport());

        assertEquals(23, record.getContentType());
        assertArrayEquals(new byte[] { 'a', 'b', 'c' }, content(record));
    }

    @Test
    public void turnsAnSslV2ClientHelloIntoATlsClientHello() throws Exception {
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 7);
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        // 0x80 flags a two-byte SSLv2 length of 34. Then come message type 1, version 3.1, a
        // cipher-spec length of 9, a session ID length of 0 and a challenge length of 16. The 9
        // fixed bytes plus 9 plus 16 make 34.
        hello.write(new byte[] { (byte) 0x80, 34, 1, 3, 1, 0, 9, 0, 0, 0, 16 });
        // two TLS suites and an SSLv2 one
        hello.write(new byte[] { 0, 0, 0x2f, 7, 0, (byte) 0xc0, 0, 0, 0x35 });
        hello.write(challenge);
        Transport transcript = new Transport();

        InputRecord record = read(hello.toByteArray(), transcript);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Expected: a TLS 1.0 handshake record of 47 bytes holding a 43-byte ClientHello. It has
        // version 3.1, then a 32-byte random of 16 zero bytes followed by the challenge, an empty
        // session ID, the two TLS suites, and one null compression method. The SSLv2-only suite is
        // dropped.
        expected.write(new byte[] { 22, 3, 1, 0, 47, 1, 0, 0, 43, 3, 1 });
        expected.write(new byte[16]);
        expected.write(challenge);
        expected.write(new byte[] { 0, 0, 4, 0, 0x2f, 0, 0x35, 1, 0 });
        assertEquals(47, record.available());
        // available() counted only the 47 content bytes; reset rewinds so the read includes the 5
        // header bytes as well.
        record.reset();
        assertArrayEquals(expected.toByteArray(), content(record));
        // The transcript gets the SSLv2 message without its two length bytes.
        assertArrayEquals(Arrays.copyOfRange(hello.toByteArray(), 2, hello.size()), transcript.toByteArray());
    }

    @Test
    public void refusesBadVersionsOverlongRecordsSslV2AndUnknownHeaders() throws Exception {
        byte[][] refused = {
            { 22, 2, 0, 0, 1, 0 },                     // version below SSL 3.0
            { 22, 4, 1, 0, 1, 0 },                     // major version above TLS
            { 23, 3, 1, (byte) 0xff, (byte) 0xff },    // longer than any record
            { (byte) 0x80, 10, 4, 0, 2, 0, 0 },        // SSLv2 server hello
            { (byte) 0x80, 34, 1, 0, 2, 0, 0 },        // SSLv2-only client hello
            { 'G', 'E', 'T', ' ', '/', '\r', '\n' },   // not SSL at all
        };
        // Each input must make processInput throw an SSLException.
        for (byte[] bytes : refused) {
            try {
                read(bytes, new Transport());
                fail("accepted " + Arrays.toString(bytes));
            } catch (SSLException expected) {
                // refused
            }
        }
    }

    @Test
    public void writesAClientHelloInTheSslV2Form() throws Exception {
        byte[] random = new byte[32];
        Arrays.fill(random, (byte) 9);
        OutputRecord record = new OutputRecord((byte) 22);
        Transport transcript = new Transport();
        record.setTransport(transcript);
        record.setProtocol(ProtocolVersion.SSL20_HELLO);
        // A ClientHello header announcing 45 bytes, then version 3.1; the random and the suite
        // list follow.
        record.write(new byte[] { 1, 0, 0, 45, 3, 1 });
        record.write(random);
        // a suite that has an SSLv2 cipher kind (3DES) and two that have none
        record.write(new byte[] { 0, 0, 6, 0, 0x0a, 0, 0x2f, 0, 0x35, 1, 0 });
        ByteArrayOutputStream wire = new ByteArrayOutputStream();

        record.writeTo(wire, false, null);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // In SSLv2 form the length is 53 = 9 fixed + 12 spec + 32 challenge. The 12 spec bytes are
        // four 3-byte kinds: 3DES in its TLS form and then its SSLv2 kind 0x0700c0, followed by
        // the two other suites. The challenge is the whole random, and there is no session ID.
        expected.write(new byte[] { (byte) 0x80, 53, 1, 3, 1, 0, 12, 0, 0, 0, 32, 0, 0, 0x0a, 7, 0, (byte) 0xc0,
                0, 0, 0x2f, 0, 0, 0x35 });
        expected.write(random);
        assertArrayEquals(expected.toByteArray(), wire.toByteArray());
        // As on reading, the transcript gets the message without the two length bytes.
        assertArrayEquals(Arrays.copyOfRange(wire.toByteArray(), 2, wire.size()), transcript.toByteArray());
    }

    @Test
    public void aHandshakeRecordTellsTheTypeOfItsMessage() throws Exception {
        OutputRecord record = new OutputRecord((byte) 22);
        record.write(new byte[] { 1, 0, 0, 0 });

        // The first content byte is the handshake message type, 1 here.
        assertTrue(record.hasHandshakeType((byte) 1));
        assertFalse(record.hasHandshakeType((byte) 2));
    }
}
