package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Checks a certificate chain against the key sizes and signature algorithms of a compliance mode.
 */
public final class CertificateCompliance {

    public enum Mode {
        // NIST SP 800-131A: 2048-bit RSA, DSA and DH keys or 224-bit EC keys, no MD5 or SHA-1 signatures
        SP800_131_STRICT,
        // NIST SP 800-131A transition: 1024-bit RSA, DSA and DH keys or 160-bit EC keys, no MD5 signatures
        SP800_131_TRANS,
        // Suite B 128-bit level: P-256 or P-384 keys with ECDSA over SHA-256 or SHA-384
        SUITEB_128,
        // Suite B 192-bit level: P-384 keys with ECDSA over SHA-384
        SUITEB_192
    }

    private CertificateCompliance() {
    }

    /**
     * Returns true when every certificate of the chain meets the mode and its key is permitted
     * by the constraints, if any.
     */
    public static boolean isCompliant(X509Certificate[] chain, Mode mode, AlgorithmConstraints constraints) {
        for (X509Certificate cert : chain) {
            PublicKey key = cert.getPublicKey();
            int size = KeyUtil.keySize(key);
            boolean ec = key instanceof ECKey;
            String signature = cert.getSigAlgName().toUpperCase(Locale.ENGLISH);
            boolean compliant;
            switch (mode) {
            case SP800_131_STRICT:
                compliant = size >= (ec ? 224 : 2048) && !signature.startsWith("MD") && !signature.startsWith("SHA1");
                break;
            case SP800_131_TRANS:
                compliant = size >= (ec ? 160 : 1024) && !signature.startsWith("MD");
                break;
            case SUITEB_128:
                compliant = ec && (size == 256 || size == 384)
                        && (signature.equals("SHA256WITHECDSA") || signature.equals("SHA384WITHECDSA"));
                break;
            default:
                compliant = ec && size == 384 && signature.equals("SHA384WITHECDSA");
                break;
            }
            if (!compliant || (constraints != null
                    && !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), key))) {
                return false;
            }
        }
        return true;
    }
}
