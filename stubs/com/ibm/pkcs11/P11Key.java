/*
 * Stand-in for the platform vendor's PKCS#11 key, a key held on a cryptographic device, which
 * cannot be had: no device is driven here, so no such key is ever made.
 */
package com.ibm.pkcs11;

import java.security.Key;

public interface P11Key extends Key {

    /**
     * Removes the key from its device.
     */
    void rm();
}
