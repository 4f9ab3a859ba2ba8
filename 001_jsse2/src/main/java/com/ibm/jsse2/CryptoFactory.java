/*
 * Gives the record layer its ciphers, secure randoms and key pair generators from the installed
 * providers. Every lookup failure reaches the caller as NoSuchAlgorithmException.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Obtains the cryptographic engines of the record layer from the installed providers.
 */
final class CryptoFactory {

    private CryptoFactory() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // Errors such as NoSuchPaddingException are wrapped so that callers handle one
            // exception type.
            throw new NoSuchAlgorithmException(e);
        }
    }

    static SecureRandom getSecureRandom() {
        // Each call builds a new SecureRandom; no instance is shared.
        return new SecureRandom();
    }

    static KeyPairGenerator getKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyPairGenerator.getInstance(algorithm);
    }
}
