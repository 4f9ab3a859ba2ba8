package com.ibm.security.krb5.internal.ktab;

/**
 * Key table names.
 */
public final class KeyTab {

    private KeyTab() {
    }

    /**
     * Returns the file name of a key table name, as the JDK's Kerberos classes read it.
     */
    public static String normalize(String name) {
        return sun.security.krb5.internal.ktab.KeyTab.normalize(name);
    }
}
