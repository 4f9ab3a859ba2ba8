package com.ibm.security.jgss.mech.krb5;

/**
 * The data a Kerberos GSS token carries.
 */
final class TokenData {

    final int tokenType;

    final byte[] data;

    TokenData(int tokenType, byte[] data) {
        this.tokenType = tokenType;
        this.data = data;
    }
}
