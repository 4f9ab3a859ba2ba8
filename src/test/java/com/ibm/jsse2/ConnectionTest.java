/*
 * Tests Connection's SSLEngine-style wrap and unwrap. It carries TLS 1.0 AES-CBC records from a
 * client to a server using the keys and IV from RecordProtectionTest. It feeds null-suite records
 * to a server whose input is cut short or whose output room is too small. It also checks which
 * bytes an EngineOutputRecord queues on a connection's channel.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.junit.Test;

public class ConnectionTest {

    /**
     * Unwraps all records left in wire into one 1000-byte buffer, requiring OK from each call. It
     * returns the text gathered from those records.
     */
    private static String receive(Connection engine, ByteBuffer wire) throws SSLException {
        ByteBuffer data = ByteBuffer.allocate(1000);
        while (wire.hasRemaining()) {
            SSLEngineResult result = engine.unwrap(wire, data);
            assertEquals(SSLEngineResult.Status.OK, result.getStatus());
        }
        return new String(data.array(), 0, data.position());
    }

    @Test
    public void applicationDataGoesThroughCbcRecordsAndBack() throws Exception {
        ProtocolVersion version = ProtocolVersion.TLS10;
        Connection client = new Connection();
        client.writeMac = new RecordMac(version, "HmacSHA1", RecordProtectionTest.MAC_KEY);
        // Only the client's write side and the server's read side are set, since the data flows
        // one way.
        client.writeCipher = BulkCipher.create(version, CipherSuites.AES_CBC, RecordProtectionTest.AES_KEY,
                RecordProtectionTest.IV, null, true);
        Connection server = new Connection();
        server.readMac = new RecordMac(version, "HmacSHA1", RecordProtectionTest.MAC_KEY);
        server.readCipher = BulkCipher.create(version, CipherSuites.AES_CBC, RecordProtectionTest.AES_KEY,
                RecordProtectionTest.IV, null, false);

        for (String message : new String[] { "hello, server", "and more" }) {
            ByteBuffer wire = ByteBuffer.allocate(20000);
            SSLEngineResult result = client.wrap(ByteBuffer.wrap(message.getBytes()), wire);
            assertEquals(SSLEngineResult.Status.OK, result.getStatus());
            assertEquals(message.length(), result.bytesConsumed());
            wire.flip();
            // TLS 1.0 with a block cipher sends one byte, then the rest
            assertEquals(5 + 32, ((wire.get(3) & 0xff) << 8 | (wire.get(4) & 0xff)) + 5);
            assertEquals(message, receive(server, wire));
        }
    }

    @Test
    public void nullSuiteRecordsWaitForWholeRecordsAndRoom() throws Exception {
        Connection client = new Connection();
        Connection server = new Connection();
        ByteBuffer wire = ByteBuffer.allocate(20000);
        // Two 2-byte source buffers go into one null-suite record: a 5-byte header plus 4 content
        // bytes.
        client.wrap(new ByteBuffer[] { ByteBuffer.wrap("ab".getBytes()), ByteBuffer.wrap("cd".getBytes()) }, wire);
        wire.flip();
        assertEquals(5 + 4, wire.remaining());

        // A duplicate limited to 7 bytes holds the header but only 2 of the 4 content bytes, so
        // the server reports underflow.
        ByteBuffer part = (ByteBuffer) wire.duplicate().limit(7);
        assertEquals(SSLEngineResult.Status.BUFFER_UNDERFLOW,
                server.unwrap(part, ByteBuffer.allocate(100)).getStatus());
        // A 3-byte destination cannot hold the 4 content bytes. The overflow consumes nothing, as
        // the position check after it shows.
        assertEquals(SSLEngineResult.Status.BUFFER_OVERFLOW,
                server.unwrap(wire, ByteBuffer.allocate(3)).getStatus());
        assertEquals(0, wire.position());
        assertEquals("abcd", receive(server, wire));
        // Wrap reports overflow into 50 bytes even though this record needs only 7, so wrap asks
        // for more room than the record itself.
        assertEquals(SSLEngineResult.Status.BUFFER_OVERFLOW,
                client.wrap(ByteBuffer.wrap("ab".getBytes()), ByteBuffer.allocate(50)).getStatus());
    }

    @Test
    public void anEngineRecordQueuesTheBytesFromTheGivenOffset() throws Exception {
        Connection engine = new Connection();

        // Offset 2 and length 3 select the bytes 1, 2, 3 from the array, and only those reach the
        // channel.
        new EngineOutputRecord((byte) 22, engine).writeBytes(null, new byte[] { 9, 9, 1, 2, 3, 9 }, 2, 3, 0);

        assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), engine.channel.poll());
    }
}
