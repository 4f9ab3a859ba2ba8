package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The check applied to the end-entity certificate of a validated chain: a key usage, when present,
 * must allow a TLS use (digital signature, key encipherment or key agreement), and an extended key
 * usage, when present, must name TLS server or client authentication, or any usage.
 */
final class EndEntityChecker {

    private static final EndEntityChecker TLS_END_ENTITY = new EndEntityChecker();

    private static final String[] TLS_KEY_PURPOSES = {
        "1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2", "2.5.29.37.0"
    };

    private EndEntityChecker() {
    }

    /**
     * Returns the checker for the given validator type and variant name.
     */
    static EndEntityChecker of(String id, String name) {
        return TLS_END_ENTITY;
    }

    void validate(X509Certificate cert, Object parameter) throws CertificateException {
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null && !isSet(keyUsage, 0) && !isSet(keyUsage, 2) && !isSet(keyUsage, 4)) {
            throw new ValidationException(ValidationException.CONSTRAINT_VIOLATION, cert);
        }
        List<String> purposes = cert.getExtendedKeyUsage();
        if (purposes == null) {
            return;
        }
        for (String purpose : TLS_KEY_PURPOSES) {
            if (purposes.contains(purpose)) {
                return;
            }
        }
        throw new ValidationException(ValidationException.CONSTRAINT_VIOLATION, cert);
    }

    private static boolean isSet(boolean[] bits, int index) {
        return bits.length > index && bits[index];
    }
}
