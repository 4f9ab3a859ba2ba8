package com.ibm.security.jgss.mech.krb5;

import java.security.Provider;
import java.security.Security;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos V5 GSS mechanism: its object identifier, and the JDK's GSS provider that serves it.
 */
final class Krb5MechFactory {

    private static final Oid KRB5_MECH_OID;

    static {
        try {
            KRB5_MECH_OID = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Krb5MechFactory() {
    }

    static Provider getKrb5Provider() {
        return Security.getProvider("SunJGSS");
    }

    static Oid getKrb5MechOid() {
        return KRB5_MECH_OID;
    }
}
