package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

import com.ibm.security.krb5.EncryptionKey;

/**
 * A token of the Kerberos GSS mechanism, of a given token type, whose data is read by the subclass.
 */
abstract class Krb5Token {

    final int tokenType;

    /**
     * @param tokenType the token type
     * @param token the bytes of the token read so far
     * @param prop the message properties of the token
     * @param checksumType the checksum type of the mechanism
     * @param confidential whether the checksum covers confidential data
     * @param subkey the key that protects the token
     */
    Krb5Token(int tokenType, byte[] token, MessageProp prop, int checksumType, boolean confidential,
            EncryptionKey subkey) {
        this.tokenType = tokenType;
    }

    /**
     * Reads the data of the token.
     */
    abstract TokenData readToken() throws GSSException;

    TokenData toTokenData(byte[] data) {
        return new TokenData(tokenType, data);
    }
}
