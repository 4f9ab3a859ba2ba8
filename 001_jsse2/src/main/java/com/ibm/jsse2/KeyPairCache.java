package com.ibm.jsse2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/**
 * A cache of key pairs.
 */
final class KeyPairCache {

    /**
     * Slot number for 512-bit keys.
     */
    private final static int SLOT_512 = 0;

    /**
     * Slot number for 1024-bit keys.
     */
    private final static int SLOT_1024 = 1;

    private static final String[] MESSAGES;

    static {
        MESSAGES = new String[4];
        MESSAGES[0] = xorToString(toCharArrayXor(""));
        MESSAGES[1] = xorToString(toCharArrayXor(""));
        MESSAGES[2] = xorToString(toCharArrayXor(""));
        MESSAGES[3] = xorToString(toCharArrayXor(""));
    }

    /**
     * This variable controls debugging output.
     */
    private static final Debug debug = Debug.getInstance(xorToString(toCharArrayXor("")));

    /**
     * A slot for a key pair.
     */
    private static class CachedKeyPair {

        /**
         * The maximum number of times the key pair can be handed out.
         */
        private final static int MAX_USES = 200;

        /**
         * The maximum lifetime in ms, that can elapse since the key generation.
         */
        private final static long LIFETIME_MS = 60 * 60 * 1000; // 1h

        /**
         * The key pair.
         */
        private KeyPair keyPair;

        /**
         * The number of times the key pair has been used.
         */
        private int uses;

        /**
         * The time stamp, after which the key pair is no longer valid.
         */
        private long expiresAt;

        /**
         * Create a slot for a key pair.
         */
        private CachedKeyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            this.expiresAt = System.currentTimeMillis() + LIFETIME_MS;
        }

        /**
         * Returns true if the keyPair is still valid.
         */
        private boolean isValid() {
            return keyPair != null
                && uses < MAX_USES
                && System.currentTimeMillis() < expiresAt;
        }

        /**
         * Get the keyPair if it is still valid and increases its use count, returns
         * null otherwise.
         */
        private KeyPair take() {
            if (!isValid()) {
                keyPair = null;
                return null;
            }
            else {
                uses++;
                return keyPair;
            }
        }
    }

    /**
     * Cached key pairs.
     */
    private final CachedKeyPair[] cache = new CachedKeyPair[] {
        new CachedKeyPair(null), new CachedKeyPair(null)
    };

    KeyPair getKeyPair(boolean is512, SecureRandom secureRandom) {
        int size;
        int slot;

        if (is512) {
            size = 512;
            slot = SLOT_512;
        }
        else {
            size = 1024;
            slot = SLOT_1024;
        }

        synchronized (cache) {
            KeyPair keyPair = cache[slot].take();
            if (keyPair == null) {
                try {
                    KeyPairGenerator gen = CryptoFactory.getKeyPairGenerator(MESSAGES[0]);
                    gen.initialize(size, secureRandom);
                    if (debug != null && Debug.isOn(MESSAGES[1])) {
                        System.out.println(MESSAGES[3] + gen.getProvider());
                    }
                    cache[slot] = new CachedKeyPair(gen.genKeyPair());
                    return cache[slot].take();
                }
                catch (Exception e) {
                    throw new RuntimeException(MESSAGES[2] + e);
                }
            }
            return keyPair;
        }
    }

    // Decoding of the obfuscated string constants
    private static char[] toCharArrayXor(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        } else if (chars.length == 0) {
            return chars;
        } else {
            chars[0] ^= (char)83;
            return chars;
        }
    }

    private static String xorToString(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= (char)((index % 5 == 0) ? 84
                : ((index % 5 == 1) ? 36
                : ((index % 5 == 2) ? 105
                : ((index % 5 == 3) ? 5
                : 83))));
        }
        return new String(chars).intern();
    }
}
