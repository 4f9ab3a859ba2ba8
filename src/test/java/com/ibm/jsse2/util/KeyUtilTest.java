/*
 * Checks how KeyUtil measures and validates public keys: keySize must report the modulus or field
 * size of RSA, EC, DSA and DH keys, and validateKeySpec must accept a DH public value of p-2 but
 * refuse the values 1, p-1 and p.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.Test;

public class KeyUtilTest {

    @Test
    public void measuresRsaEcDsaAndDhKeys() throws Exception {
        // 2^1023 has a bit length of 1024, and adding 0x10001 only sets low bits, so the modulus
        // stays at 1024 bits and is odd.
        BigInteger modulus = BigInteger.ONE.shiftLeft(1023).add(BigInteger.valueOf(0x10001));
        assertEquals(1024, KeyUtil.keySize(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)))));
        for (String algorithm : new String[] { "EC", "DSA", "DH" }) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // EC is sized at 384 bits and DSA and DH at 2048, and keySize must give back exactly
            // the size the generator was initialised with.
            int size = algorithm.equals("EC") ? 384 : 2048;
            generator.initialize(size);
            assertEquals(algorithm, size, KeyUtil.keySize(generator.generateKeyPair().getPublic()));
        }
    }

    @Test
    public void refusesDhPublicValuesOfOneAndFromThePrimeLessOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        DHPublicKey key = (DHPublicKey) generator.generateKeyPair().getPublic();
        KeyUtil.validateKey(key);
        DHParameterSpec params = key.getParams();
        BigInteger p = params.getP();
        // p-2 is the largest value the test expects to be accepted; the loop below checks that the
        // values just above it, and 1, are refused.
        KeyUtil.validateKeySpec(new DHPublicKeySpec(p.subtract(BigInteger.valueOf(2)), p, params.getG()));

        for (BigInteger y : new BigInteger[] { BigInteger.ONE, p.subtract(BigInteger.ONE), p }) {
            try {
                KeyUtil.validateKeySpec(new DHPublicKeySpec(y, p, params.getG()));
                fail("public value accepted: " + y);
            } catch (InvalidKeyException expected) {
                // refused
            }
        }
    }
}
