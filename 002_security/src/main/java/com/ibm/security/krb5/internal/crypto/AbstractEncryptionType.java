/*
 * Sets the contract that each Kerberos encryption type fills: its type numbers, sizes and
 * checksum, plus encrypt and decrypt overloads that differ by whether an IV and a key usage number
 * are passed. Encryption returns the cipher data, while decryption returns nothing.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type: its numbers and sizes, and how it encrypts and decrypts.
 */
public abstract class AbstractEncryptionType {

    public abstract int eType();

    /**
     * Returns the plain data of the last decryption.
     */
    public abstract byte[] decryptedData(byte[] cipherData);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    /**
     * Decrypt returns void, so callers read the plain text through decryptedData after the call.
     * Failures come back as KrbApErrException or KrbCryptoException instead of as a result.
     */
    public abstract void decrypt(byte[] cipherData, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipherData, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherData, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherData, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;
}
