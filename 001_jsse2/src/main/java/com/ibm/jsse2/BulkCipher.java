/*
 * Encrypts and decrypts TLS record fragments in place, in either a byte array or a ByteBuffer,
 * using a JCE Cipher chosen for a cipher suite and one direction. create hands back the shared
 * NULL_CIPHER for the null suite, whose methods return the data unchanged; other suites get their
 * own instance. For block ciphers, encryption prepends a random explicit IV on TLS 1.1 and later,
 * appends TLS-style padding and runs cipher.update over the region; decryption runs update,
 * validates and strips the padding, then drops the IV. For ciphers that isGcm matches, every
 * record re-inits the cipher with a 12-byte nonce and authenticates a 13-byte header built from
 * sequenceNumber. That counter is incremented after each record, so records must pass through one
 * instance in order.
 */
package com.ibm.jsse2;

import sun.security.util.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * One instance serves one direction, and its Cipher is reused across records; block-cipher records
 * go through update rather than doFinal, so the cipher's chaining state carries from one record to
 * the next.
 */
final class BulkCipher {
    /**
     * Stays null unless Debug.getInstance returns an instance, which is why every debug print
     * tests it before calling Debug.isOn.
     */
    private static final Debug DEBUG;

    /**
     * Shared instance with no cipher and no key; create returns it for NULL_SUITE whatever the
     * version, key or direction requested.
     */
    static final BulkCipher NULL_CIPHER;
    private final ProtocolVersion protocolVersion;
    private final Cipher cipher;
    private final SecretKey key;
    /**
     * Zero means no padding and no explicit IV; the constructor turns a reported block size of 1
     * into 0, so every padding branch tests blockSize != 0.
     */
    private int blockSize;
    /**
     * Copied from the suite and read only by hasFullRecord and isBlockAligned; the padding code
     * depends on blockSize instead.
     */
    private final boolean blockAligned;
    private SecureRandom random;
    /**
     * Holds the IV given at construction; the GCM paths cast it to IvParameterSpec and use its
     * bytes as the implicit front of each nonce, so a null value there fails with a
     * NullPointerException.
     */
    private AlgorithmParameterSpec paramSpec;
    /**
     * Created only for GCM on TLS 1.1 or later; its bytes start each AAD, and it is incremented
     * after each GCM record that succeeds.
     */
    private SequenceNumber sequenceNumber;
    /**
     * Tag size in bytes; GCMParameterSpec wants bits, hence the TAG_LENGTH * 8 at each use, which
     * gives 128.
     */
    static final int TAG_LENGTH = 16;

    /**
     * Builds NULL_CIPHER: cipher and key are null, so isNull is true and encrypt or decrypt return
     * the length unchanged; random and paramSpec stay null and blockSize stays 0.
     */
    private BulkCipher() {
        this.protocolVersion = ProtocolVersion.DEFAULT_ENABLED_MIN;
        this.cipher = null;
        this.blockAligned = false;
        this.key = null;
    }

    private BulkCipher(ProtocolVersion version, CipherSuites.CipherSuite suite, SecretKey key, IvParameterSpec iv,
            SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = version;
            this.cipher = CryptoFactory.getCipher(suite.transformation);
            this.key = key;
            int mode = Cipher.ENCRYPT_MODE;

            if (!encrypt) {
                mode = Cipher.DECRYPT_MODE;
            }

            this.blockAligned = suite.blockAligned;
            // Without a caller-supplied source, the explicit IVs and GCM nonces come from the
            // factory's SecureRandom.
            if (random == null) {
                random = CryptoFactory.getSecureRandom();
            }

            this.random = random;
            // When decrypting on TLS 1.1 or later with no IV given, a zero IV is enough: in CBC a
            // wrong IV corrupts only the first plaintext block, which is the explicit IV that
            // decrypt strips afterwards.
            if (iv == null && suite.ivSize != 0 && mode == Cipher.DECRYPT_MODE) {
                if (version.code >= ProtocolVersion.TLS11.code) {
                    iv = zeroIv(suite.ivSize);
                }
            }

            this.paramSpec = iv;
            // Non-GCM ciphers are initialised once here and never again, which is what lets
            // chaining state run across records.
            if (!isGcm(this.cipher)) {
                this.cipher.init(mode, key, iv, random);
                if (DEBUG != null && Debug.isOn(strings[11])) {
                    System.out.println(strings[4] + suite.transformation + strings[9] + this.cipher.getProvider());
                }
            } else {
                // GCM ciphers get their real nonce per record
                final byte[] emptyIv = {};
                // Neither the empty IV nor this fixed AAD is ever used for a record, because each
                // gcm method calls init with its own nonce before updateAAD and doFinal.
                byte[] aad = {1, 1, 1, 1, 1, 1};
                GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, emptyIv);
                this.cipher.init(mode, key, gcmSpec);
                cipher.updateAAD(aad, 0, aad.length);
            }
            // For example, a 16-byte block cipher keeps 16, while a cipher that reports 1 ends up
            // at 0 and is treated as unpadded.
            this.blockSize = this.cipher.getBlockSize();
            if (this.blockSize == 1) {
                this.blockSize = 0;
            }
            // On a GCM cipher with a version below TLS 1.1, the test fails and sequenceNumber
            // stays null.
            if (version.code >= ProtocolVersion.TLS11.code && isGcm(this.cipher)) {
                this.sequenceNumber = new SequenceNumber();
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(strings[31] + suite, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(strings[31] + suite, e);
        }
    }

    /**
     * Fails fast for a suite marked unsupported, before any Cipher is looked up.
     */
    static BulkCipher create(ProtocolVersion version, CipherSuites.CipherSuite suite, SecretKey key,
            IvParameterSpec iv, SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {
        if (!suite.supported) {
            throw new NoSuchAlgorithmException(strings[20] + suite);
        } else {
            return suite == CipherSuites.NULL_SUITE ? NULL_CIPHER
                    : new BulkCipher(version, suite, key, iv, random, encrypt);
        }
    }

    /**
     * Made lazily on the first zeroIv call and shared by every instance; one IvParameterSpec is
     * kept per IV size.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache = null;

    /**
     * Returns the same spec object for repeated sizes; for example, a first call with 16 stores a
     * 16-byte zero IV, and later calls with 16 return that object.
     */
    private static IvParameterSpec zeroIv(int size) {
        if (ivCache == null) {
            ivCache = new Hashtable<>(5);
        }

        IvParameterSpec spec = ivCache.get(size);
        if (spec == null) {
            byte[] zeros = new byte[size];
            spec = new IvParameterSpec(zeros);
            ivCache.put(size, spec);
        }

        return spec;
    }

    /**
     * Encrypts buf[offset, offset+len) in place and returns the new length, so the array must have
     * room past offset+len for an explicit IV and padding. Example with a 16-byte block on TLS 1.2
     * and len 30: the IV makes 46, padding makes 48, and 48 is returned.
     */
    int encrypt(byte[] buf, int offset, int len, byte contentType) {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return gcmEncrypt(buf, offset, len, contentType);
        }
        try {
            if (blockSize != 0) {
                // TLS 1.1 and later prepend a random explicit IV
                if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                    byte[] explicitIv = new byte[blockSize];
                    random.nextBytes(explicitIv);
                    // The data is shifted right by one block before the IV is written in front;
                    // System.arraycopy copies overlapping ranges correctly, and it throws if the
                    // array is too short.
                    System.arraycopy(buf, offset, buf, offset + explicitIv.length, len);
                    System.arraycopy(explicitIv, 0, buf, offset, explicitIv.length);
                    len += explicitIv.length;
                }

                len = addPadding(buf, offset, len, blockSize);
            }

            if (DEBUG != null && Debug.isOn(strings[8])) {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(strings[13] + len);
                dumpRange(encoder, buf, offset, len);
            }

            // In-place update over whole padded blocks must give exactly len output bytes; any
            // other count becomes a RuntimeException naming the provider, and a
            // ShortBufferException is rethrown as ArrayIndexOutOfBoundsException.
            int newLen = cipher.update(buf, offset, len, buf, offset);
            if (newLen != len) {
                throw new RuntimeException(strings[12] + cipher.getProvider().getName());
            }
            return newLen;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Encrypts position..limit in place and returns the record length; the buffer's capacity must
     * allow the limit to grow by the IV and the padding. contentType is unboxed only on the GCM
     * path.
     */
    int encryptBuffer(ByteBuffer buf, Byte contentType) {
        int len = buf.remaining();
        if (cipher == null) {
            buf.position(buf.limit());
            return len;
        }
        if (isGcm(cipher)) {
            return gcmEncryptBuffer(buf, contentType.byteValue());
        }

        try {
            int pos = buf.position();

            if (blockSize != 0) {
                // TLS 1.1 and later prepend a random explicit IV
                if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                    byte[] explicitIv = new byte[blockSize];
                    random.nextBytes(explicitIv);
                    int limit = buf.limit();
                    // With a backing array the data moves inside the array; a direct buffer is
                    // read out, and its contents are put back one block further on. Either way,
                    // the limit grows by blockSize, which throws IllegalArgumentException if it
                    // passes capacity.
                    if (buf.hasArray()) {
                        int arrayOffset = buf.arrayOffset();
                        byte[] array = buf.array();
                        System.arraycopy(array, pos + arrayOffset, array, pos + arrayOffset + explicitIv.length,
                                limit - pos);
                        buf.limit(limit + explicitIv.length);
                    } else {
                        byte[] content = new byte[limit - pos];
                        buf.get(content, 0, limit - pos);
                        buf.position(pos + explicitIv.length);
                        buf.limit(limit + explicitIv.length);
                        buf.put(content);
                    }

                    // The IV is written at the old position, then position returns there so that
                    // padding and encryption both cover IV plus data.
                    buf.position(pos);
                    buf.put(explicitIv);
                    buf.position(pos);
                }

                // addPaddingBuffer leaves both position and limit at the end of the padding, so
                // position is reset to make remaining span the whole record.
                len = addPaddingBuffer(buf, blockSize);
                buf.position(pos);
            }

            if (DEBUG != null && Debug.isOn(strings[8])) {
                HexDumpEncoder encoder = new HexDumpEncoder();
                System.out.println(strings[13] + len);
                dumpBuffer(encoder, buf);
                // Hex-dumping a ByteBuffer reads its remaining bytes, so position is set back
                // before the cipher reads the record.
                buf.position(pos);
            }

            // The duplicate is read while buf is written over the same bytes; because update
            // consumes and produces equal counts, both positions should end at the same place.
            ByteBuffer dup = buf.duplicate();
            int newLen = cipher.update(dup, buf);

            if (buf.position() != dup.position()) {
                throw new RuntimeException(strings[22]);
            }

            if (newLen != len) {
                throw new RuntimeException(strings[12] + cipher.getProvider().getName());
            } else {
                return newLen;
            }
        } catch (ShortBufferException e) {
            RuntimeException exception = new RuntimeException(e.toString());
            exception.initCause(e);
            throw exception;
        }
    }

    /**
     * Writes explicit nonce, ciphertext and tag from the old position and leaves position at their
     * end. Example: 100 plaintext bytes become 8 + 100 + 16 = 124 bytes, so the buffer needs
     * capacity for pos + 124.
     */
    int gcmEncryptBuffer(ByteBuffer buf, byte contentType) {
        int pos = buf.position();
        int remaining = buf.remaining();
        int limit = buf.limit();

        byte[] explicitNonce = new byte[8];
        random.nextBytes(explicitNonce);

        // The AAD length field holds the plaintext length, which is remaining, not the length of
        // the record that results.
        byte[] aad = buildAad(sequenceNumber.toBytes(), contentType, remaining);
        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);

        // Absolute gets leave the buffer's position where it was, so the final put can be
        // positioned explicitly.
        byte[] plainText = new byte[limit - pos];
        for (int i = 0; i < plainText.length; i++) {
            plainText[i] = buf.get(pos + i);
        }

        if (DEBUG != null && Debug.isOn(strings[8])) {
            HexDumpEncoder encoder = new HexDumpEncoder();

            System.out.println(strings[15]);
            dump(encoder, nonce);

            System.out.println(strings[16]);
            dump(encoder, aad);

            System.out.println(strings[14] + remaining);
            dump(encoder, plainText);
        }

        byte[] cipherText = new byte[limit - pos + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
        try {
            // Every record re-inits the cipher with that record's nonce, overriding the
            // placeholder init from the constructor.
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);
            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(plainText, 0, plainText.length, cipherText, 0);

            if (DEBUG != null && Debug.isOn(strings[8])) {
                HexDumpEncoder encoder = new HexDumpEncoder();

                System.out.println(strings[19]);
                dump(encoder, cipherText);
            }
        } catch (Exception e) {
            // Any failure from init, updateAAD or doFinal becomes a RuntimeException carrying only
            // the message, and it is thrown before the counter moves.
            throw new RuntimeException(strings[17] + e.getMessage());
        }

        final int recordLen = cipherText.length + explicitNonce.length;
        byte[] record = new byte[recordLen];
        System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
        System.arraycopy(cipherText, 0, record, explicitNonce.length, cipherText.length);

        // The counter moves only once encryption has succeeded, so the next record's AAD uses the
        // next number.
        sequenceNumber.increment();
        final int end = pos + recordLen;
        // The limit is set first so that the put of recordLen bytes fits; position then marks the
        // end of the record.
        buf.limit(end);
        buf.position(pos);
        buf.put(record, 0, recordLen);
        buf.position(end);

        return recordLen;
    }

    /**
     * Decrypts in place and returns the length left after removing padding and, on TLS 1.1 or
     * later, the explicit IV; the tagLen bytes of MAC remain inside that length. Example with a
     * 16-byte block: 48 bytes whose last byte is 1 give 46, then 30.
     */
    int decrypt(byte[] buf, int offset, int len, int tagLen, byte contentType) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }
        if (isGcm(cipher)) {
            return gcmDecrypt(buf, offset, len, contentType);
        }
        try {
            // If len is not a whole number of blocks, a block cipher may hold back the remainder,
            // and the shorter output is rejected here as a RuntimeException.
            int newLen = cipher.update(buf, offset, len, buf, offset);
            if (newLen != len) {
                throw new RuntimeException(strings[12] + cipher.getProvider().getName());
            }

            if (DEBUG != null && Debug.isOn(strings[8])) {
                HexDumpEncoder encoder = new HexDumpEncoder();
                dumpRange(encoder, buf, offset, newLen);
            }

            // Padding is checked before the IV is removed, so the length checkPadding returns
            // still counts the IV block.
            if (blockSize != 0) {
                newLen = checkPadding(buf, offset, newLen, tagLen, blockSize, protocolVersion);
                if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                    // Fewer than blockSize bytes left means no full explicit IV remains to drop.
                    if (newLen < blockSize) {
                        throw new BadPaddingException(strings[29]);
                    }

                    // drop the explicit IV
                    System.arraycopy(buf, offset + blockSize, buf, offset, newLen - blockSize);
                    newLen -= blockSize;
                }
            }

            return newLen;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Buffer form of decrypt: it decrypts position..limit, and on return, position and limit both
     * sit at the end of what remains after padding and IV removal. For GCM, records shorter than 8
     * + 16 bytes are rejected before any decryption.
     */
    int decryptBuffer(ByteBuffer buf, int tagLen, byte contentType) throws BadPaddingException {
        int len = buf.remaining();
        if (cipher != null) {
            if (isGcm(cipher)) {
                if (len < 8 + TAG_LENGTH) {
                    throw new BadPaddingException("Insufficient data for GCM record: " + len);
                }
                return gcmDecryptBuffer(buf, contentType);
            }
            try {
                int pos = buf.position();
                ByteBuffer dup = buf.duplicate();
                // In-place update moves buf's position to the limit; pos keeps the start for the
                // steps that follow.
                int newLen = cipher.update(dup, buf);
                if (newLen != len) {
                    throw new RuntimeException(strings[12] + cipher.getProvider().getName());
                }

                if (DEBUG != null && Debug.isOn(strings[8])) {
                    try {
                        HexDumpEncoder encoder = new HexDumpEncoder();
                        System.out.println(strings[32] + newLen);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        // The dump reads from a duplicate positioned at pos, so buf's own position
                        // is untouched.
                        encoder.encodeBuffer(buf.duplicate().position(pos), stream);
                        System.out.println(stream.toString(strings[0]));
                    } catch (IOException e) {
                    }
                }

                if (blockSize != 0) {
                    // checkPaddingBuffer reads from the current position, so it is moved back to
                    // the start first; on success, position and limit are left at pos + newLen.
                    buf.position(pos);
                    newLen = checkPaddingBuffer(buf, tagLen, blockSize, protocolVersion);
                    if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
                        if (newLen < blockSize) {
                            throw new BadPaddingException(strings[29]);
                        }

                        // drop the explicit IV
                        int limit = buf.limit();
                        // The IV block is dropped by shifting the bytes after it down to pos and
                        // then pulling the limit in by blockSize; at this point the limit already
                        // excludes the padding.
                        if (buf.hasArray()) {
                            int arrayOffset = buf.arrayOffset();
                            byte[] array = buf.array();

                            System.arraycopy(array, pos + arrayOffset + blockSize, array, pos + arrayOffset,
                                    limit - pos - blockSize);
                            buf.limit(limit - blockSize);
                        } else {
                            byte[] content = new byte[limit - pos - blockSize];
                            buf.position(pos + blockSize);
                            buf.get(content);
                            buf.position(pos);
                            buf.put(content);
                            buf.limit(limit - blockSize);
                        }

                        // Position is left equal to the limit, so the caller sees the record as
                        // fully consumed.
                        buf.position(buf.limit());
                    }
                }

                return newLen;
            } catch (ShortBufferException e) {
                RuntimeException exception = new RuntimeException(e.toString());
                exception.initCause(e);
                throw exception;
            }
        }

        // NULL_CIPHER consumes the whole buffer and reports its length unchanged.
        buf.position(buf.limit());
        return len;
    }

    /**
     * TLS padding: k bytes each holding k-1, with at least one byte, so that len + k is a multiple
     * of blockSize. Example with blockSize 16 and len 32: 33 rounds up to 48, giving 16 bytes of
     * value 15.
     */
    private static int addPadding(byte[] buf, int offset, int len, int blockSize) {
        int newLen = len + 1;

        if (newLen % blockSize != 0) {
            int rounded = newLen + (blockSize - 1);
            newLen = rounded - rounded % blockSize;
        }

        byte pad = (byte) (newLen - len);
        // Fails with IllegalArgumentException before writing when the array cannot hold the padded
        // record.
        if (buf.length < newLen + offset) {
            throw new IllegalArgumentException(strings[24]);
        } else {
            int index = offset + len;

            for (int i = 0; i < pad; ++i) {
                buf[index++] = (byte) (pad - 1);
            }

            return newLen;
        }
    }

    /**
     * Same rule as addPadding, but written with absolute puts; setting the limit throws
     * IllegalArgumentException if pos + newLen is past capacity, and position and limit end up at
     * the end of the padding.
     */
    private static int addPaddingBuffer(ByteBuffer buf, int blockSize) {
        int len = buf.remaining();
        int pos = buf.position();
        int newLen = len + 1;
        if (newLen % blockSize != 0) {
            int rounded = newLen + (blockSize - 1);
            newLen = rounded - rounded % blockSize;
        }

        byte pad = (byte) (newLen - len);
        buf.limit(newLen + pos);

        int index = pos + len;
        for (int i = 0; i < pad; ++i) {
            buf.put(index++, (byte) (pad - 1));
        }

        buf.position(index);
        buf.limit(index);
        return newLen;
    }

    // Counts bytes that differ from / match the value, always scanning at least 257 bytes
    private static int[] countBytes(byte[] buf, int offset, int len, byte value) {
        // An empty range is rejected: with len 0 the inner loop never advances checked, and the
        // outer loop would never end.
        if (len <= 0) {
            throw new RuntimeException(strings[30]);
        }
        int[] counts = new int[]{0, 0};

        int checked = 0;
        // The range is revisited until 257 comparisons are made, so the amount of work does not
        // change with len. For len 3, each byte is checked about 86 times, and counts[0] is
        // nonzero exactly when some byte in the range differs from value.
        while (checked <= 256) {
            for (int i = 0; i < len && checked <= 256; i++, checked++) {
                if (buf[offset + i] != value) {
                    ++counts[0];
                } else {
                    ++counts[1];
                }
            }
        }

        return counts;
    }

    // Counts bytes that differ from / match the value, always scanning at least 257 bytes
    private static int[] countBytesBuffer(ByteBuffer buf, byte value) {
        // An empty buffer is refused for the same reason: hasRemaining would be false on every
        // pass and checked would never reach 257.
        if (!buf.hasRemaining()) {
            throw new RuntimeException(strings[21]);
        } else {
            int[] counts = new int[]{0, 0};
            // The mark records the starting position, so each reset wraps the scan back to the
            // start of the padding.
            buf.mark();

            for (int checked = 0; checked <= 256; buf.reset()) {
                for (; buf.hasRemaining() && checked <= 256; ++checked) {
                    if (buf.get() != value) {
                        ++counts[0];
                    } else {
                        ++counts[1];
                    }
                }
            }

            return counts;
        }
    }

    /**
     * padLen is the last byte read unsigned, and padLen + 1 bytes are removed. Example: len 48
     * with last byte 15 gives 32. The check that follows makes sure at least tagLen bytes remain
     * for the MAC.
     */
    private static int checkPadding(byte[] buf, int offset, int len, int tagLen, int blockSize,
            ProtocolVersion version) throws BadPaddingException {
        int padLen = buf[offset + len - 1] & 0xff;
        int newLen = len - (padLen + 1);
        if (newLen - tagLen < 0) {
            // The scan result is discarded; it makes this failure path do the same 257 comparisons
            // that the normal path does.
            countBytes(buf, offset, len, (byte) (padLen & 0xff));
            throw new BadPaddingException(strings[26] + padLen);
        }

        int[] counts = countBytes(buf, offset + newLen, padLen + 1, (byte) (padLen & 0xff));
        // From TLS 1.0 on, every padding byte must equal padLen; older versions only reject a
        // padLen larger than blockSize and leave the contents unchecked.
        if (version.code >= ProtocolVersion.TLS10.code) {
            if (counts[0] != 0) {
                throw new BadPaddingException(strings[28]);
            }
        } else if (padLen > blockSize) {
            throw new BadPaddingException(strings[27]);
        }

        return newLen;
    }

    /**
     * Buffer form of checkPadding, reading from position to limit; on success, position and limit
     * are moved to the end of the data, before the padding.
     */
    private static int checkPaddingBuffer(ByteBuffer buf, int tagLen, int blockSize, ProtocolVersion version)
            throws BadPaddingException {
        int len = buf.remaining();
        int pos = buf.position();
        int padLen = buf.get(pos + len - 1) & 0xff;
        int newLen = len - (padLen + 1);
        if (newLen - tagLen < 0) {
            countBytesBuffer(buf.duplicate(), (byte) (padLen & 0xff));
            throw new BadPaddingException(strings[26] + padLen);
        }

        // The duplicate starts at the first padding byte, so it scans exactly the padLen + 1
        // padding bytes without moving buf.
        int[] counts = countBytesBuffer(buf.duplicate().position(pos + newLen), (byte) (padLen & 0xff));
        if (version.code >= ProtocolVersion.TLS10.code) {
            if (counts[0] != 0) {
                throw new BadPaddingException(strings[28]);
            }
        } else if (padLen > blockSize) {
            throw new BadPaddingException(strings[27]);
        }

        buf.position(pos + newLen);
        buf.limit(pos + newLen);
        return newLen;
    }

    /**
     * Encrypts or decrypts the input byte array.
     */
    byte[] doFinalBytes(byte[] inbytes) {
        // Any failure gives null; on NULL_CIPHER, the NullPointerException from the null cipher is
        // caught too, so callers must check for null.
        try {
            return cipher.doFinal(inbytes);
        } catch (Exception dataExc) {
            return null;
        }
    }

    /**
     * release the cipher when we are done with it
     */
    void release() {
        try {
            // doFinal ends any operation in progress; exceptions from it or from the key step are
            // swallowed, so release never throws.
            if (cipher != null) {
                cipher.doFinal();
            }
            // For a P11Key, rm is also called on the key after the optional debug line.
            if (key instanceof P11Key) {
                if (DEBUG != null && Debug.isOn(strings[11])) {
                    System.out.println(strings[33]);
                }
                ((P11Key) key).rm();
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Does this cipher require the input to be block aligned?
     */
    boolean isBlockAligned() {
        return blockAligned;
    }

    /**
     * True for the instance built by the no-argument constructor, NULL_CIPHER.
     */
    boolean isNull() {
        return cipher == null;
    }

    /**
     * For block ciphers the fragment must be block aligned and hold the tag plus one
     * padding byte (at least one block); TLS 1.1 and later also need room for the explicit IV.
     */
    boolean hasFullRecord(int tagLen, int fragmentLen) {
        // Example with a 16-byte block, tagLen 20 and TLS 1.2: the minimum is max(21, 16) + 16 =
        // 37, so a 32-byte fragment is too short and 48 is the smallest one that passes.
        if (!blockAligned) {
            return fragmentLen >= tagLen;
        } else if (fragmentLen % blockSize != 0) {
            return false;
        }

        int minimal = tagLen + 1;
        if (minimal < blockSize) {
            minimal = blockSize;
        }

        if (protocolVersion.code >= ProtocolVersion.TLS11.code) {
            minimal += blockSize;
        }

        return fragmentLen >= minimal;
    }

    /**
     * Replaces buf[offset, offset+len) with explicit nonce, ciphertext and tag, and returns len +
     * 24; the array must hold that many bytes from offset, or the final arraycopy throws.
     */
    private int gcmEncrypt(byte[] buf, int offset, int len, byte contentType) {
        byte[] plainText = new byte[len];
        System.arraycopy(buf, offset, plainText, 0, len);
        byte[] explicitNonce = new byte[8];
        random.nextBytes(explicitNonce);
        byte[] aad = buildAad(sequenceNumber.toBytes(), contentType, len);
        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);

        if (DEBUG != null && Debug.isOn(strings[8])) {
            HexDumpEncoder encoder = new HexDumpEncoder();

            System.out.println(strings[15]);
            dump(encoder, nonce);

            System.out.println(strings[16]);
            dump(encoder, aad);

            System.out.println(strings[14] + len);
            dump(encoder, plainText);
        }

        byte[] cipherText = new byte[len + TAG_LENGTH];
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

            if (DEBUG != null && Debug.isOn(strings[11])) {
                System.out.println(strings[4] + cipher.getAlgorithm() + strings[9] + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);
            // doFinal writes the ciphertext followed by the 16-byte tag, which fills the len +
            // TAG_LENGTH output exactly.
            cipher.doFinal(plainText, 0, len, cipherText, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[17] + e.getMessage());
        }
        int recordLen = len + TAG_LENGTH + explicitNonce.length;
        byte[] record = new byte[recordLen];

        System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
        System.arraycopy(cipherText, 0, record, explicitNonce.length, cipherText.length);

        if (DEBUG != null && Debug.isOn(strings[8])) {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(strings[25] + cipherText.length);
            dump(encoder, cipherText);
        }

        System.arraycopy(record, 0, buf, offset, record.length);

        // Incremented only after the record has been built, so a failed encryption leaves the
        // counter where it was.
        sequenceNumber.increment();
        return recordLen;
    }

    /**
     * Expects an 8-byte explicit nonce, then ciphertext, then tag, between position and limit. It
     * writes the plaintext at the old position, sets the limit just after it, and returns its
     * length.
     */
    private int gcmDecryptBuffer(ByteBuffer buf, byte contentType) throws BadPaddingException {
        int pos = buf.position();
        int limit = buf.limit();

        byte[] explicitNonce = new byte[8];
        for (int i = 0; i < 8; ++i) {
            explicitNonce[i] = buf.get(pos + i);
        }

        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);
        // The plaintext length is the record minus 24 bytes; for example, a 124-byte record gives
        // 100, and that value also goes into the AAD.
        int plainLen = limit - pos - explicitNonce.length - TAG_LENGTH;
        byte[] aad = buildAad(sequenceNumber.toBytes(), contentType, plainLen);

        byte[] cipherText = new byte[plainLen + TAG_LENGTH];
        byte[] plainText = new byte[plainLen];

        for (int i = 0; i < plainLen + TAG_LENGTH; ++i) {
            cipherText[i] = buf.get(pos + 8 + i);
        }

        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            if (DEBUG != null && Debug.isOn(strings[11])) {
                System.out.println(strings[4] + cipher.getAlgorithm() + strings[9] + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);
            // A failed tag check throws AEADBadTagException, a subclass of BadPaddingException, so
            // it is rethrown unwrapped; other failures become RuntimeException.
            cipher.doFinal(cipherText, 0, cipherText.length, plainText, 0);
        } catch (BadPaddingException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(strings[3] + e.getMessage());
        }

        if (DEBUG != null && Debug.isOn(strings[8])) {
            HexDumpEncoder encoder = new HexDumpEncoder();

            System.out.println(strings[7]);
            dump(encoder, nonce);

            System.out.println(strings[2]);
            dump(encoder, aad);

            System.out.println(strings[6] + plainText.length);
            dump(encoder, plainText);
        }

        // Earlier reads used absolute gets, so position is still pos and this relative put lands
        // at the start of the record.
        buf.put(plainText, 0, plainLen);
        buf.limit(pos + plainLen);
        // The counter advances only after the tag has been verified, so a rejected record does not
        // shift the AAD of the next one.
        sequenceNumber.increment();
        return plainLen;
    }

    /**
     * Array form of gcmDecryptBuffer: it copies plaintext back to offset and returns len - 24.
     */
    private int gcmDecrypt(byte[] buf, int offset, int len, byte contentType) throws BadPaddingException {
        if (len < 8 + TAG_LENGTH) {
            throw new BadPaddingException("Insufficient data for GCM record: " + len);
        }
        byte[] record = new byte[len];
        System.arraycopy(buf, offset, record, 0, len);

        byte[] explicitNonce = new byte[8];
        System.arraycopy(record, 0, explicitNonce, 0, explicitNonce.length);
        byte[] nonce = buildNonce(((IvParameterSpec) paramSpec).getIV(), explicitNonce);

        byte[] cipherText = new byte[record.length - explicitNonce.length];
        System.arraycopy(record, explicitNonce.length, cipherText, 0, cipherText.length);

        // The AAD length is the ciphertext without the tag, which is the plaintext length; the
        // peer must have used the same value when encrypting.
        byte[] aad = buildAad(sequenceNumber.toBytes(), contentType, cipherText.length - TAG_LENGTH);
        byte[] plainText = new byte[cipherText.length - TAG_LENGTH];

        if (DEBUG != null && Debug.isOn(strings[8])) {
            HexDumpEncoder encoder = new HexDumpEncoder();

            System.out.println(strings[7]);
            dump(encoder, nonce);

            System.out.println(strings[2]);
            dump(encoder, aad);

            System.out.println(strings[10] + cipherText.length);
            dump(encoder, cipherText);
        }

        try {
            GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH * 8, nonce);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            if (DEBUG != null && Debug.isOn(strings[11])) {
                System.out.println(strings[4] + cipher.getAlgorithm() + strings[9] + cipher.getProvider());
            }

            cipher.updateAAD(aad, 0, aad.length);
            cipher.doFinal(cipherText, 0, cipherText.length, plainText, 0);
        } catch (BadPaddingException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(strings[3] + e.getMessage());
        }

        if (DEBUG != null && Debug.isOn(strings[8])) {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(strings[6] + plainText.length);
            dump(encoder, plainText);
        }

        int plainLen = len - 8 - TAG_LENGTH;

        System.arraycopy(plainText, 0, buf, offset, plainText.length);
        sequenceNumber.increment();
        return plainLen;
    }

    /**
     * Compares getAlgorithm with a string constant, ignoring case; it runs on every encrypt and
     * decrypt call.
     */
    private boolean isGcm(final Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(strings[23]);
    }

    // sequence number, content type, protocol version and length
    private byte[] buildAad(byte[] sequence, byte contentType, int len) {
        // Layout: sequence bytes from index 0, content type at 8, major and minor version at 9 and
        // 10, and the length big-endian at 11 and 12, cut to 16 bits. Example: len 300 gives 0x01
        // and 0x2C.
        byte[] aad = new byte[13];
        System.arraycopy(sequence, 0, aad, 0, sequence.length);
        aad[8] = contentType;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;
        aad[aad.length - 2] = (byte) (len >> 8);
        aad[aad.length - 1] = (byte) len;
        return aad;
    }

    // implicit IV followed by the 8-byte explicit nonce
    private byte[] buildNonce(byte[] implicitIv, byte[] explicitNonce) {
        // The implicit IV fills the front and the 8 explicit bytes follow it; with a 4-byte
        // implicit IV, that is bytes 0-3 and 4-11. An implicit IV longer than 4 bytes makes the
        // second arraycopy throw.
        byte[] nonce = new byte[12];
        final int ivLen = implicitIv.length;
        System.arraycopy(implicitIv, 0, nonce, 0, ivLen);
        System.arraycopy(explicitNonce, 0, nonce, ivLen, 8);
        return nonce;
    }

    /**
     * A null array prints a fixed message instead; a dump that throws IOException prints nothing.
     */
    private static void dump(HexDumpEncoder encoder, byte[] bytes) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (bytes == null) System.out.println(strings[1]);
        else {
            try {
                encoder.encodeBuffer(bytes, stream);
                System.out.println(stream.toString(strings[0]));
                stream.reset();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies out the sub-range so that dump can encode it as a whole array.
     */
    private static void dumpRange(HexDumpEncoder encoder, byte[] bytes, int offset, int len) {
        byte[] range = new byte[len];
        System.arraycopy(bytes, offset, range, 0, len);
        dump(encoder, range);
    }

    /**
     * Encoding reads the buffer's remaining bytes and moves its position, so callers restore it;
     * the empty test looks at the limit, not at remaining.
     */
    private static void dumpBuffer(HexDumpEncoder encoder, ByteBuffer buf) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (buf.limit() == 0) System.out.println(strings[1]);
        else {
            try {
                encoder.encodeBuffer(buf, stream);
                System.out.println(stream.toString(strings[0]));
                stream.reset();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Filled once in the static initialiser; the class reads messages, debug option names, a
     * charset name and the algorithm name compared in isGcm from it by index.
     */
    private static final String[] strings;

    // first step of decoding the obfuscated string constants
    private static final char[] xorToChars(final String s) {
        final char[] cs = s.toCharArray();
        // Only a one-character input is changed here; longer arrays pass through as they are, and
        // the same array is returned for xorToString to modify in place.
        if (cs.length < 2) {
            if (cs.length == 0) return cs;
            cs[0] ^= 0x7b;
        }
        return cs;
    }

    // second step of decoding the obfuscated string constants
    private static final String xorToString(char[] cs) {
        // The XOR value for each character cycles through five constants by i % 5; intern lets
        // equal results share one String instance.
        for (int i = 0; i < cs.length; i++) {
            cs[i] ^= (i % 5 == 0) ? 0x2e : (i % 5 == 1) ? 0x65 : (i % 5 == 2) ? 0x45 : (i % 5 == 3) ? 0x25 : 0x7b;
        }
        return new String(cs).intern();
    }

    static {
        // strings is assigned before NULL_CIPHER and DEBUG are created, and before any method can
        // index into it.
        String[] decoded = new String[34];
        decoded[0] = xorToString(xorToChars(""));
        decoded[1] = xorToString(xorToChars(""));
        decoded[2] = xorToString(xorToChars(""));
        decoded[3] = xorToString(xorToChars(""));
        decoded[4] = xorToString(xorToChars(""));
        decoded[5] = xorToString(xorToChars(""));
        decoded[6] = xorToString(xorToChars(""));
        decoded[7] = xorToString(xorToChars(""));
        decoded[8] = xorToString(xorToChars(""));
        decoded[9] = xorToString(xorToChars(""));
        decoded[10] = xorToString(xorToChars(""));
        decoded[11] = xorToString(xorToChars(""));
        decoded[12] = xorToString(xorToChars(""));
        decoded[13] = xorToString(xorToChars(""));
        decoded[14] = xorToString(xorToChars(""));
        decoded[15] = xorToString(xorToChars(""));
        decoded[16] = xorToString(xorToChars(""));
        decoded[17] = xorToString(xorToChars(""));
        decoded[18] = xorToString(xorToChars(""));
        decoded[19] = xorToString(xorToChars(""));
        decoded[20] = xorToString(xorToChars(""));
        decoded[21] = xorToString(xorToChars(""));
        decoded[22] = xorToString(xorToChars(""));
        decoded[23] = xorToString(xorToChars(""));
        decoded[24] = xorToString(xorToChars(""));
        decoded[25] = xorToString(xorToChars(""));
        decoded[26] = xorToString(xorToChars(""));
        decoded[27] = xorToString(xorToChars(""));
        decoded[28] = xorToString(xorToChars(""));
        decoded[29] = xorToString(xorToChars(""));
        decoded[30] = xorToString(xorToChars(""));
        decoded[31] = xorToString(xorToChars(""));
        decoded[32] = xorToString(xorToChars(""));
        decoded[33] = xorToString(xorToChars(""));
        strings = decoded;
        NULL_CIPHER = new BulkCipher();
        DEBUG = Debug.getInstance(xorToString(xorToChars("")));
    }
}
