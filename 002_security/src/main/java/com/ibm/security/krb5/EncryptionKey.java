package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1Etype;
import com.ibm.security.krb5.internal.crypto.Aes256CtsEType;

/**
 * A Kerberos key: its encryption type, key bytes and key version number.
 */
public class EncryptionKey {

    // the encryption type of keys made from a password when none is named
    private static final int DEFAULT_ETYPE = 18;

    private final int eType;

    private final byte[] bytes;

    private final Integer keyVersionNumber;

    public EncryptionKey(String password, String salt) throws KrbException {
        this(password, salt, DEFAULT_ETYPE);
    }

    /**
     * Makes the key of the encryption type from a password and salt: the AES types with this
     * project's own string-to-key functions, the others with the JDK's.
     */
    public EncryptionKey(String password, String salt, int eType) throws KrbException {
        this.eType = eType;
        this.keyVersionNumber = null;
        if (eType == 17) {
            bytes = Aes128CtsHmacSha1Etype.stringToKey(password, salt, Aes128CtsHmacSha1Etype.pbkdf2Iterations);
        } else if (eType == 18) {
            bytes = Aes256CtsEType.stringToKey(password, salt);
        } else {
            try {
                bytes = sun.security.krb5.EncryptionKey.acquireSecretKey(password.toCharArray(), salt, eType, null)
                        .getBytes();
            } catch (sun.security.krb5.KrbException e) {
                throw new KrbException(e);
            }
        }
    }

    private EncryptionKey(int eType, byte[] bytes, Integer keyVersionNumber) {
        this.eType = eType;
        this.bytes = bytes;
        this.keyVersionNumber = keyVersionNumber;
    }

    /**
     * Returns the key that the JDK's Kerberos classes made.
     */
    public static EncryptionKey fromJdk(sun.security.krb5.EncryptionKey key) {
        return new EncryptionKey(key.getEType(), key.getBytes(), key.getKeyVersionNumber());
    }

    public int getEType() {
        return eType;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Integer getKeyVersionNumber() {
        return keyVersionNumber;
    }
}
