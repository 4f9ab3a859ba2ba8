package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Provides tools shared across JSSE code for validating certificate keys.
 * 
 * <p>
 * The verification involves inspecting public and private keys used in asymmetric cryptography. They may range from normal to junk quality, and this class
 * guards from flawed or weak keys that could compromise the integrity of a secure communication.
 * </p>
 * <p>
 * For example, DH public keys are not to be:
 * <ul>
 * <li>zero, one or negative number</li>
 * <li>equal to or greater than the prime modulus minus one</li>
 * </ul>
 * </p>
 */
public final class KeyUtil {

    /**
     * Message strings, kept masked in the class file
     */
    private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode("") };

    /**
     * Removes the XOR mask from a message string.
     * 
     * @param masked
     *            masked characters
     * @return the plain string
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        return new String(chars).intern();
    }

    private static int mask(int index) {
        switch (index % 5) {
        case 0:
            return 23;
        case 1:
            return 38;
        case 2:
            return 8;
        case 3:
            return 27;
        default:
            return 39;
        }
    }

    /**
     * Returns the key size of the given key object in number of bits.
     * 
     * @param key
     *            the key object
     * @return the key size of the given key object in number of bits.
     * @see {@link java.security.Key}
     */
    public static final int keySize(Key key) {
        int size = -1;

        if (key instanceof SizedKey) {
            try {
                size = ((SizedKey) key).size();
            } catch (UnsupportedOperationException e) {
                size = -1;
            }

            if (size >= 0) {
                return size;
            }
        }

        if (key instanceof SecretKey) {
            SecretKey secretKey = (SecretKey) key;
            String format = secretKey.getFormat();
            if (strings[4].equals(format) && secretKey.getEncoded() != null) {
                size = secretKey.getEncoded().length * 8;
            }
        } else if (key instanceof RSAKey) {
            try {
                size = ((RSAKey) key).getModulus().bitLength();
            } catch (UnsupportedOperationException e) {
                size = -1;
            }
        } else if (key instanceof ECKey) {
            size = ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAKey) {
            size = ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey) {
            size = ((DHKey) key).getParams().getP().bitLength();
        }

        return size;
    }

    /**
     * Verifies that key is valid for use in encryption/decryption.
     * 
     * @param key
     *            subject to be verified.
     * 
     * @throws InvalidKeyException
     *             when the object contains weak or invalid data.
     */
    public static final void validateKey(Key key) throws InvalidKeyException {

        if (key == null) {
            throw new NullPointerException(strings[0]);
        }

        if (key instanceof DHPublicKey) {
            validateDhPublicKey((DHPublicKey) key);
        }
    }

    /**
     * Verifies that key specification is valid for use in encryption/decryption.
     * 
     * @param spec
     *            subject to be verified.
     * 
     * @throws InvalidKeyException
     *             when the object contains weak or invalid data.
     */
    public static final void validateKeySpec(KeySpec spec) throws InvalidKeyException {

        if (spec == null) {
            throw new NullPointerException(strings[3]);
        }

        if (spec instanceof DHPublicKeySpec) {
            validateDhPublicKeySpec((DHPublicKeySpec) spec);
        }
    }

    /**
     * Performs validation over the given DH public key on the following details:
     * <ul>
     * <li>Public key must be greater than one.</li>
     * <li>The prime modulus lesser one is strictly bigger than the key.</li>
     * </ul>
     * 
     * @param key
     *            DH Public Key object
     * @throws InvalidKeyException
     *             when the given key's public part breaks any of the two rules above
     */
    private static void validateDhPublicKey(DHPublicKey key) throws InvalidKeyException {

        DHParameterSpec params = key.getParams();
        validateDhParams(params.getP(), params.getG(), key.getY());
    }

    /**
     * Performs validation over the given DH public key on the following details:
     * <ul>
     * <li>Public key must be greater than one.</li>
     * <li>The prime modulus lesser one is strictly bigger than the key.</li>
     * </ul>
     * 
     * @param spec
     *            KeySpec holding DH public key
     * @throws InvalidKeyException
     *             when the given key's public part breaks any of the two rules above
     */
    private static void validateDhPublicKeySpec(DHPublicKeySpec spec) throws InvalidKeyException {

        validateDhParams(spec.getP(), spec.getG(), spec.getY());
    }

    /**
     * Validates a DH public key that is based off of the given parameters.
     * 
     * @param modulus
     *            prime modulus common to all parties
     * @param base
     *            base generator
     * @param publicKey
     *            public part of a private/public key pair
     * @throws InvalidKeyException
     *             when the public parameter is not greater than one, or not less than the modulus minus one
     */
    private static void validateDhParams(BigInteger modulus, BigInteger base, BigInteger publicKey) throws InvalidKeyException {

        BigInteger lesserModulus = modulus.subtract(BigInteger.ONE);

        if (publicKey.compareTo(BigInteger.ONE) <= 0) {
            throw new InvalidKeyException(strings[2]);
        }

        if (publicKey.compareTo(lesserModulus) >= 0) {
            throw new InvalidKeyException(strings[1]);
        }
    }

}
