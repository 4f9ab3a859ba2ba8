/*
 * Declares the fixed set of bulk ciphers: a null suite and two CBC ciphers. Each suite records its
 * javax.crypto transformation, whether records are padded to the cipher's block size, and its IV
 * length. When the class loads, each suite asks CryptoFactory once whether the installed providers
 * can build its cipher.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

/**
 * The bulk ciphers the record layer can run.
 */
final class CipherSuites {

    /**
     * There is no transformation, so no provider lookup is made and the suite always counts as
     * supported.
     */
    static final CipherSuite NULL_SUITE = new CipherSuite("NULL", null, false, 0);

    /**
     * Triple DES has 8-byte blocks, so its IV is 8 bytes.
     */
    static final CipherSuite DES_EDE_CBC = new CipherSuite("DES_EDE_CBC", "DESede/CBC/NoPadding", true, 8);

    /**
     * AES has 16-byte blocks, so its IV is 16 bytes.
     */
    static final CipherSuite AES_CBC = new CipherSuite("AES_CBC", "AES/CBC/NoPadding", true, 16);

    private CipherSuites() {
    }

    static final class CipherSuite {

        final String name;

        // the javax.crypto transformation of the cipher
        final String transformation;

        /**
         * True for CBC suites, whose records are padded to a whole number of blocks.
         */
        final boolean blockAligned;

        final int ivSize;

        // whether the installed providers can run the cipher
        final boolean supported;

        private CipherSuite(String name, String transformation, boolean blockAligned, int ivSize) {
            this.name = name;
            this.transformation = transformation;
            this.blockAligned = blockAligned;
            this.ivSize = ivSize;
            // Set once, when the constant is built at class load, so providers installed later are
            // not seen.
            this.supported = transformation == null || isAvailable(transformation);
        }

        private static boolean isAvailable(String transformation) {
            try {
                // CryptoFactory turns every GeneralSecurityException into
                // NoSuchAlgorithmException, so a missing padding scheme also marks the suite
                // unsupported.
                CryptoFactory.getCipher(transformation);
                return true;
            } catch (NoSuchAlgorithmException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
