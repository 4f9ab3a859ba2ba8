package com.ibm.security.jgss.mech.krb5;

import javax.security.auth.kerberos.KeyTab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

/**
 * Kerberos helpers of the GSS mechanism.
 */
public final class Krb5Util {

    private Krb5Util() {
    }

    /**
     * Returns the keys of the principal in the key table; the JDK reads the key table.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        sun.security.krb5.EncryptionKey[] keys =
                sun.security.jgss.krb5.Krb5Util.keysFromJavaxKeyTab(keyTab, principal.toJdk());
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = EncryptionKey.fromJdk(keys[i]);
        }
        return result;
    }
}
