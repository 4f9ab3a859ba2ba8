/*
 * Fills arrays of the requested length from one SecureRandom that every caller of the static
 * generate method shares.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes, such as confounders.
 */
public final class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    private RandomBytes() {
    }

    public static byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
