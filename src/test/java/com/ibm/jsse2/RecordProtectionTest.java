/*
 * Writes application-data records through OutputRecord with a MAC and AES-CBC and reads them back
 * through InputRecord. It covers TLS 1.0 with a fixed IV, TLS 1.1 with per-record IVs, and TLS 1.2
 * with HMAC-SHA256. Each side keeps its RecordMac and BulkCipher across records, so records are
 * read in the order they were written. An altered or replayed record must fail with
 * BadPaddingException. The keys and IV are package-visible, so ConnectionTest reuses them.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RecordProtectionTest {

    static final SecretKey MAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");

    static final SecretKey AES_KEY = new SecretKeySpec(new byte[16], "AES");

    static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    static final byte[] DATA = "application data of a record".getBytes();

    /**
     * Steps run as content, then MAC, then encryption, then serialization of the header and body.
     */
    private static byte[] write(ProtocolVersion version, RecordMac mac, BulkCipher cipher, byte[] data)
            throws Exception {
        OutputRecord record = new OutputRecord((byte) 23);
        record.setVersion(version);
        record.write(data);
        record.addMac(mac);
        record.encrypt(cipher);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        record.writeTo(wire, false, null);
        return wire.toByteArray();
    }

    /**
     * processInput reads one record from the bytes, and decryptRecord decrypts and checks it
     * before the plaintext is read.
     */
    private static byte[] read(InputRecord record, byte[] wire, RecordMac mac, BulkCipher cipher) throws Exception {
        record.processInput(new ByteArrayInputStream(wire), null);
        record.decryptRecord(mac, cipher);
        byte[] data = new byte[record.available()];
        record.read(data, 0, data.length);
        return data;
    }

    /**
     * Each side gets its own MAC and cipher objects built from the same keys, and one InputRecord
     * is reused for every read.
     */
    private static void roundTrip(ProtocolVersion version, IvParameterSpec iv) throws Exception {
        RecordMac writeMac = new RecordMac(version, "HmacSHA1", MAC_KEY);
        BulkCipher writer = BulkCipher.create(version, CipherSuites.AES_CBC, AES_KEY, iv, null, true);
        RecordMac readMac = new RecordMac(version, "HmacSHA1", MAC_KEY);
        BulkCipher reader = BulkCipher.create(version, CipherSuites.AES_CBC, AES_KEY, iv, null, false);
        InputRecord input = new InputRecord();

        byte[] first = write(version, writeMac, writer, DATA);
        // Header bytes 1 and 2 carry the version.
        assertEquals(version.major, first[1]);
        assertEquals(version.minor, first[2]);
        // After the 5-byte header, the body is whole 16-byte AES blocks.
        assertEquals(0, (first.length - 5) % 16);
        assertArrayEquals(DATA, read(input, first, readMac, reader));
        // A second record checks that writer and reader stay in step after the first.
        byte[] second = write(version, writeMac, writer, new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, read(input, second, readMac, reader));

        byte[] third = write(version, writeMac, writer, DATA);
        // Flipping one bit in the last two blocks changes the decrypted bytes, so the record fails
        // its check.
        third[third.length - 20] ^= 1;
        try {
            read(input, third, readMac, reader);
            fail("altered record accepted");
        } catch (BadPaddingException expected) {
            // refused
        }
    }

    @Test
    public void cbcRecordsOfTls10GoThroughAndBack() throws Exception {
        roundTrip(ProtocolVersion.TLS10, IV);
    }

    @Test
    public void cbcRecordsOfTls11WithExplicitIvGoThroughAndBack() throws Exception {
        // A null IV for TLS 1.1, where each record carries its own IV.
        roundTrip(ProtocolVersion.TLS11, null);
    }

    @Test
    public void aReplayedRecordFailsItsMac() throws Exception {
        ProtocolVersion version = ProtocolVersion.TLS12;
        byte[] wire = write(version, new RecordMac(version, "HmacSHA256", MAC_KEY),
                BulkCipher.create(version, CipherSuites.AES_CBC, AES_KEY, null, null, true), DATA);
        RecordMac readMac = new RecordMac(version, "HmacSHA256", MAC_KEY);
        BulkCipher reader = BulkCipher.create(version, CipherSuites.AES_CBC, AES_KEY, null, null, false);
        InputRecord input = new InputRecord();

        // The first read moves the reader's sequence number on, so the same bytes read again are
        // checked against a different number.
        assertArrayEquals(DATA, read(input, wire, readMac, reader));
        try {
            read(input, wire, readMac, reader);
            fail("replayed record accepted");
        } catch (BadPaddingException expected) {
            // the sequence number stepped on
        }
    }
}
