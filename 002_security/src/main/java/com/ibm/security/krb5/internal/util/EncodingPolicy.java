package com.ibm.security.krb5.internal.util;

/**
 * The charset of Kerberos strings: the alternate one when the system property
 * krb5.alternateCharset is true.
 */
public final class EncodingPolicy {

    private EncodingPolicy() {
    }

    public static boolean useAlternateCharset() {
        return Boolean.getBoolean("krb5.alternateCharset");
    }
}
