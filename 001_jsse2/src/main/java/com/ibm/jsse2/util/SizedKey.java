package com.ibm.jsse2.util;

/**
 * A key that tells its own size in bits.
 */
public interface SizedKey {

    /**
     * Returns the key size in bits, or a negative value when unknown.
     *
     * @throws UnsupportedOperationException when the key cannot tell
     */
    int size();
}
