package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * The trusted certificates of a key store.
 */
final class KeyStoreCertificates {

    private KeyStoreCertificates() {
    }

    /**
     * Returns the X.509 certificates of the key store: those of its trusted certificate entries
     * and the first certificate of each key entry.
     */
    static Collection<X509Certificate> of(KeyStore keyStore) {
        Collection<X509Certificate> certificates = new HashSet<X509Certificate>();
        try {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                if (certificate instanceof X509Certificate) {
                    certificates.add((X509Certificate) certificate);
                }
            }
        } catch (KeyStoreException e) {
            throw new IllegalArgumentException(e);
        }
        return certificates;
    }
}
