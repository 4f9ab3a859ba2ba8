package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of TLS records: an HMAC over the sequence number, content type, protocol version,
 * length and data of each record.
 */
final class RecordMac {

    // The MAC of records sent before any cipher is set: no MAC at all.
    static final RecordMac NULL = new RecordMac();

    private final Mac mac;

    private final ProtocolVersion version;

    private final SequenceNumber sequenceNumber = new SequenceNumber();

    // block length and minimal padding of the hash behind the HMAC
    private final int blockSize;

    private final int minPaddingLength;

    private RecordMac() {
        this.mac = null;
        this.version = null;
        this.blockSize = 0;
        this.minPaddingLength = 0;
    }

    RecordMac(ProtocolVersion version, String algorithm, SecretKey key) throws NoSuchAlgorithmException {
        try {
            this.mac = Mac.getInstance(algorithm);
            this.mac.init(key);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException(e);
        }
        this.version = version;
        // SHA-384 and SHA-512 hash 128-byte blocks with a 16-byte length, the others 64-byte blocks with an 8-byte length
        this.blockSize = mac.getMacLength() > 32 ? 128 : 64;
        this.minPaddingLength = blockSize == 128 ? 17 : 9;
    }

    int getMacSize() {
        return mac == null ? 0 : mac.getMacLength();
    }

    int getBlockSize() {
        return blockSize;
    }

    int getMinPaddingLength() {
        return minPaddingLength;
    }

    /**
     * Computes the MAC of the record data in the given range. A simulated computation,
     * made only to even out timing, leaves the sequence number as it is.
     */
    byte[] computeMac(byte contentType, byte[] data, int offset, int length, boolean simulated) {
        if (mac == null) {
            return new byte[0];
        }
        updateHeader(contentType, length);
        mac.update(data, offset, length);
        return finish(simulated);
    }

    /**
     * Computes the MAC of the remaining bytes of the buffer, which it consumes.
     */
    byte[] computeBuffer(byte contentType, ByteBuffer data, boolean simulated) {
        if (mac == null) {
            data.position(data.limit());
            return new byte[0];
        }
        updateHeader(contentType, data.remaining());
        mac.update(data);
        return finish(simulated);
    }

    private void updateHeader(byte contentType, int length) {
        mac.update(sequenceNumber.toBytes());
        mac.update(new byte[] { contentType, version.major, version.minor, (byte) (length >> 8), (byte) length });
    }

    private byte[] finish(boolean simulated) {
        byte[] result = mac.doFinal();
        if (!simulated) {
            sequenceNumber.increment();
        }
        return result;
    }
}
