/*
 * Defines a CertificateException that also records a reason object and the offending certificate,
 * so callers can tell why validation failed. The reason constants are interned strings built once
 * in the static block. Constructors given only a type use it, cast to String, as the message,
 * while those given an explicit message keep the type separately. getType and getCertificate
 * return what the constructor stored, or null when it was not given.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

// A CertificateException subclass which indicates the reason the certificate was found to be
// invalid.
public class ValidationException extends CertificateException {
    private static final long serialVersionUID = -2752173582448460967L;

    /**
     * Thrown by the chain builder with no certificate, so getCertificate returns null for it.
     */
    public final static Object NO_TRUST_ANCHOR;

    public final static Object ALGORITHM_CONSTRAINT_VIOLATION;

    public final static Object CONSTRAINT_VIOLATION;

    /** The certificate has expired. */
    public final static Object CERT_EXPIRED;

    /** The certificate is not yet valid. */
    public final static Object CERT_NOT_YET_VALID;

    /** The certificate signature does not verify with the issuer's public key. */
    public final static Object SIGNATURE_FAILED;

    /** The certificate issuer does not match the subject of the next certificate. */
    public final static Object ISSUER_MISMATCH;

    public final static Object CHAIN_VALIDATION_FAILED;

    private Object type;
    private X509Certificate cert;

    static {
        // Each constant is built once at class load, so the type objects are shared by every
        // exception.
        NO_TRUST_ANCHOR = decode("");
        ALGORITHM_CONSTRAINT_VIOLATION = decode("");
        CONSTRAINT_VIOLATION = decode("");
        CERT_EXPIRED = decode("");
        CERT_NOT_YET_VALID = decode("");
        SIGNATURE_FAILED = decode("");
        ISSUER_MISMATCH = decode("");
        CHAIN_VALIDATION_FAILED = decode("");
    }

    // Decodes a type string with a repeating five-value XOR key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        // Each char is XORed with a key chosen by its index modulo 5; index 7 falls on case 2 and
        // uses 57.
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded strings one instance, so a type can be matched by
        // identity.
        return new String(chars).intern();
    }

    /**
     * Type and certificate stay null here.
     */
    public ValidationException(String tmp) {
        super(tmp);
    }

    public ValidationException(String tmp, Throwable cause) {
        super(tmp);
        initCause(cause);
    }

    public ValidationException(Object type) {
        this(type, null);
    }

    public ValidationException(Object type, X509Certificate cert) {
        // The type must be a String or this cast throws ClassCastException; every constant above
        // is a String.
        super((String)type);
        this.type = type;
        this.cert = cert;
    }

    public ValidationException(Object type, X509Certificate cert,
            Throwable cause) {
        this(type, cert);
        initCause(cause);
    }

    public ValidationException(String tmp, Object type, X509Certificate cert) {
        super(tmp);
        this.type = type;
        this.cert = cert;
    }

    public ValidationException(String tmp, Object type, X509Certificate cert,
            Throwable cause) {
        this(tmp, type, cert);
        initCause(cause);
    }

    // Convenience methods

    public Object getType() {
        return type;
    }

    public X509Certificate getCertificate() {
        return cert;
    }
}
