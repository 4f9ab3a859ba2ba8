package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.NetscapeCertTypeExtension;
import sun.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class ChainValidator extends CertChainValidator {

    /** Basic Constraints certificate extension OID. */
    static final String basicConstraintsOid;
    /** Netscape certificate type certificate extension OID. */
    static final String netscapeCertTypeOid;
    /** Key Usage certificate extension OID. */
    static final String keyUsageOid;
    /** Extended Key Usage certificate extension OID. */
    static final String extendedKeyUsageOid;
    static final String keyOid;
    /** Netscape certificate type extension identifier. */
    static final ObjectIdentifier netscapeCertTypeId;
    /** Netscape cert type flag for SSL server certificates. */
    private static final String sslServerFlag;
    /** Netscape cert type flag for SSL client certificates. */
    private static final String sslClientFlag;

    /** Debug facility. */
    private static final Debug debug;

    // string table
    private final static String[] stringTable;

    static {
        basicConstraintsOid = decode(unmask(""));
        sslClientFlag = decode(unmask(""));
        keyOid = decode(unmask(""));
        sslServerFlag = decode(unmask(""));
        keyUsageOid = decode(unmask(""));
        extendedKeyUsageOid = decode(unmask(""));
        netscapeCertTypeOid = decode(unmask(""));
        String[] strings = new String[20];
        strings[0] = decode(unmask(""));
        strings[1] = decode(unmask(""));
        strings[2] = decode(unmask(""));
        strings[3] = decode(unmask(""));
        strings[4] = decode(unmask(""));
        strings[5] = decode(unmask(""));
        strings[6] = decode(unmask(""));
        strings[7] = decode(unmask(""));
        strings[8] = decode(unmask(""));
        strings[9] = decode(unmask(""));
        strings[10] = decode(unmask(""));
        strings[11] = decode(unmask(""));
        strings[12] = decode(unmask(""));
        strings[13] = decode(unmask(""));
        strings[14] = decode(unmask(""));
        strings[15] = decode(unmask(""));
        strings[16] = decode(unmask(""));
        strings[17] = decode(unmask(""));
        strings[18] = decode(unmask(""));
        strings[19] = decode(unmask(""));
        stringTable = strings;
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(decode(unmask("")));
    }

    // Trusted certificates, indexed by subject.
    private Map<X500Principal,List<X509Certificate>> certsBySubject;

    private Collection<X509Certificate> certificates;
    
    ChainValidator(String name, Collection<X509Certificate> certificates) {
        super(stringTable[19], name);
        this.certificates = certificates;

        certsBySubject = new HashMap<X500Principal,List<X509Certificate>>();
        for (X509Certificate cert : certificates) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<X509Certificate> list = certsBySubject.get(subject);
            if (list == null) {
                list = new ArrayList<X509Certificate>(2);
                certsBySubject.put(subject, list);
            }
            list.add(cert);
        }
    }

    @Override
    public Collection<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * Validates the given chain, completed up to a trusted certificate where needed.
     * @param chain chain of certificates to be validated, end-entity certificate first.
     * @param otherCerts not used.
     * @param constraints optional algorithm constraints, or null if none.
     * @param options not used.
     * @return the validated certificate chain.
     * @throws CertificateException if the chain is empty or fails validation.
     */
    @Override
    X509Certificate[] buildChain(X509Certificate[] chain,
                                 Collection<X509Certificate> otherCerts,
                                 AlgorithmConstraints constraints,
                                 Object options)
        throws CertificateException {
        // Sanity checks input parameters.
        if ((chain == null) || (chain.length == 0)) {
            throw new CertificateException(stringTable[3]);
        }

        // Use the validation date of this validator, or the current date if none is set.
        Date date = validationDate != null ? validationDate : new Date();
        // Complete the chain up to a trusted certificate.
        X509Certificate[] fullChain = buildPath(chain, date);

        // Build the AlgorithmChecker for algorithm constraints checking
        // and disabled algorithms checking.
        TrustAnchor anchor = new TrustAnchor(fullChain[fullChain.length - 1], null);
        AlgorithmChecker algChecker = new AlgorithmChecker(anchor);
        AlgorithmChecker conChecker = null;
        if (constraints != null) {
            conChecker = new AlgorithmChecker(anchor, constraints);
        }

        // Validate the chain of certificates, traversing it backwards from the certificate
        // below the last one down to the end-entity certificate.
        int pathLengthConstraint = fullChain.length - 1;
        for (int i = fullChain.length - 2; i >= 0; i--) {
            X509Certificate cert = fullChain[i];
            X509Certificate issuerCert = fullChain[i + 1];

            /*
             * Perform the algorithm checks.
             */
            try {
                algChecker.check(cert, Collections.<String>emptySet());
                if (conChecker != null) {
                    conChecker.check(cert, Collections.<String>emptySet());
                }
            } catch (CertPathValidatorException cpve) {
                throw new ValidationException(ValidationException.CHAIN_VALIDATION_FAILED, cert, cpve);
            }

            /* Check validity, except for two of the validator variants. */
            try {
                if (!name.equals(stringTable[1]) && !name.equals(stringTable[2])) {
                    cert.checkValidity(date);
                }
            } catch (CertificateExpiredException e) {
                throw new ValidationException(ValidationException.CERT_EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new ValidationException(ValidationException.CERT_NOT_YET_VALID, cert);
            }

            /* Check for issuer/subject name chaining. */
            if (!cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                throw new ValidationException(ValidationException.ISSUER_MISMATCH, cert);
            }

            /* Check signature, using issuer certificates' public key. */
            try {
                cert.verify(issuerCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new ValidationException(ValidationException.SIGNATURE_FAILED, cert, e);
            }

            /* Extension checks apply to all but the end-entity certificate. */
            if (i != 0) {
                // intermediate certificate
                pathLengthConstraint = validateCertificate(cert, pathLengthConstraint);
            }
        }

        // Check validity of the last certificate of the chain, and its extensions if it is
        // a version 3 certificate in a chain longer than one.
        X509Certificate cert = fullChain[fullChain.length - 1];
        try {
            cert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new ValidationException(ValidationException.CERT_EXPIRED, cert);
        } catch (CertificateNotYetValidException e) {
            throw new ValidationException(ValidationException.CERT_NOT_YET_VALID, cert);
        }
        if (fullChain.length != 1) {
            // Evaluate v3 certs only.
            if(cert.getVersion() == 3) {
                validateCertificate(cert, fullChain.length-1);
            }
        }
        return fullChain;
    }

    // Checks the extensions of a CA certificate:
    // 1. basic constraints for path length and cA flag
    // 2. key usage
    // 3. Netscape certificate type
    // Returns the updated path length constraint.
    private int validateCertificate(X509Certificate cert, int pathLengthConstraint)
            throws CertificateException {
        Set<String> criticalExtensionOIDs = cert.getCriticalExtensionOIDs();
        if (criticalExtensionOIDs == null) {
            criticalExtensionOIDs = Collections.emptySet();
        }
        pathLengthConstraint = checkBasicConstraints(cert,
                criticalExtensionOIDs,
                pathLengthConstraint);
        checkKeyUsage(cert, criticalExtensionOIDs);
        checkNetscapeCertType(cert, criticalExtensionOIDs);

        return pathLengthConstraint;
    }

    /*
     * Checks the Netscape certificate type flag required by the validator variant.
     * Throws for an unknown variant.
     */
    private void checkNetscapeCertType(X509Certificate cert, Set<String> criticalExtensionOIDs)
            throws CertificateException {
        if (name.equals(stringTable[9])) {
            return;
        }

        if (!name.equals(stringTable[4]) && !name.equals(stringTable[8])) {
            if (name.equals(stringTable[1]) || name.equals(stringTable[2])) {
                if (!hasNetscapeCertType(cert, sslClientFlag)) {
                    throw new ValidationException(stringTable[7], ValidationException.CONSTRAINT_VIOLATION, cert);
                }
                criticalExtensionOIDs.remove(netscapeCertTypeOid);
                return;
            }

            throw new CertificateException(stringTable[5] + name);
        }

        if (!hasNetscapeCertType(cert, sslServerFlag)) {
            throw new ValidationException(stringTable[6], ValidationException.CONSTRAINT_VIOLATION, cert);
        }
        criticalExtensionOIDs.remove(netscapeCertTypeOid);
    }

    /*
     * Checks whether the certificate has the given Netscape certificate type flag set.
     *
     * @param cert the certificate
     * @param flag name of the Netscape certificate type flag
     * @returns true if the flag is set or the extension is absent, false if the
     *          extension cannot be parsed
     */
    static boolean hasNetscapeCertType(X509Certificate cert, String flag) {
        NetscapeCertTypeExtension ext;
        try {
            if (cert instanceof X509CertImpl) {
                X509CertImpl impl = (X509CertImpl) cert;

                ext = (NetscapeCertTypeExtension)impl.getExtension(netscapeCertTypeId);
                if (ext == null) {
                    // extension is optional, not present in all certs
                    return true;
                }
            } else {
                byte[] extVal = cert.getExtensionValue(netscapeCertTypeOid);
                if (extVal == null) {
                    // extension is optional, not present in all certs
                    return true;
                }

                // extension value is an octet string of the der encoded extension
                DerInputStream der = new DerInputStream(extVal);
                byte[] encoded = der.getOctetString();
                DerValue val = new DerValue(encoded);
                encoded = val.getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(encoded);
            }

            // the boolean value associated with the named property flag
            return ext.get(flag);

        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Perform basic constraints checking of the given certificate with respect to the given path length constraint.
     * @param cert certificate to be evaluated.
     * @param criticalExtensionOIDs updated set of critical extensions not evaluated.
     * @param pathLengthConstraint current path length constraint value.
     * @return updated path length constraint.
     * @exception CertificateException if the basic constraints extension does not permit the
     *            certificate to be used for signing.
     */
    private int checkBasicConstraints(X509Certificate cert, Set<String> criticalExtensionOIDs,
            int pathLengthConstraint) throws CertificateException {
        criticalExtensionOIDs.remove(basicConstraintsOid);

        // Non-CA certificates return a negative value.
        int certPathLen = cert.getBasicConstraints();
        if (certPathLen < 0) {
            throw new ValidationException(stringTable[10], ValidationException.CONSTRAINT_VIOLATION, cert);
        }

        // Don't count self-issued certificates since these are permitted beyond the path length.
        if (!X509CertImpl.isSelfIssued(cert)) {
            if (pathLengthConstraint <= 0) {
                throw new ValidationException(stringTable[11], ValidationException.CONSTRAINT_VIOLATION, cert);
            }
            pathLengthConstraint--;
        }

        // Update the path length constraint from the cert constraint, if needed.
        if (pathLengthConstraint > certPathLen) {
            pathLengthConstraint = certPathLen;
        }
        return pathLengthConstraint;
    }

    /**
     * Perform key usage checking of the given certificate. If invalid, a CertificateException is thrown.
     * @param cert certificate to be evaluated.
     * @param criticalExtensionOIDs updated set of critical extensions not evaluated.
     * @throws CertificateException if the certificate key usage settings do not permit the specified usage.
     */
    private void checkKeyUsage(X509Certificate cert, Set<String> criticalExtensionOIDs)
            throws CertificateException {
        criticalExtensionOIDs.remove(keyUsageOid);
        criticalExtensionOIDs.remove(extendedKeyUsageOid);

        // If key usage is present, the keyCertSign bit must be set.
        boolean keyUsage[] = cert.getKeyUsage();
        if (keyUsage != null) {
            // boolean array indices defined by X509Certificate
            if ((keyUsage.length < 6) || !keyUsage[5]) {
                throw new ValidationException(stringTable[0], ValidationException.CONSTRAINT_VIOLATION, cert);
            }
        }
    }

    /** Build the path from an end-entity to a trusted certificate.
     * @param chain the given chain, end-entity certificate first.
     * @param date the date used to check the validity of issuer candidates.
     * @return the given chain up to its first trusted certificate if it has one, else the chain extended by
     *         a trusted issuer of its last certificate.
     * @exception CertificateException if a trusted certificate cannot be found.
     */
    private X509Certificate[] buildPath(X509Certificate[] chain, Date date)
            throws CertificateException {
        int rootOfChain = chain.length;
        List<X509Certificate> path = new ArrayList<X509Certificate>(chain.length);

        // If any certificate of the chain is trusted, the chain is returned up to that certificate.
        for (int i = 0; i < rootOfChain; i++) {
            X509Certificate trustedCert = findTrustedCertificate(chain[i]);
            if (trustedCert != null) {
                if ((debug != null) && Debug.isOn(stringTable[16])) {
                    System.out.println(stringTable[18]);
                    System.out.println(trustedCert);
                }
                return Arrays.copyOf(chain, i + 1);
            }
        }

        // Add certificates in the chain to the path.
        for (int i = 0; i < rootOfChain; i++) {
            path.add(chain[i]);

            if ((debug != null) && Debug.isOn(stringTable[16])) {
                System.out.println(stringTable[13] + chain[i].toString());
            }
        }

        // Search for matching issuer. If we have a self-signed certificate, then it was not identified
        // as a trusted certficate above, and thus a chain cannot be built from the given certificates.
        // The remaining cases depend on having issuer/subject principal pairs.

        X509Certificate cert = chain[rootOfChain - 1];   // Last certificate of the given chain
        X500Principal subject = cert.getSubjectX500Principal();
        X500Principal issuer = cert.getIssuerX500Principal();

        if (!subject.equals(issuer)) {
            List<X509Certificate> candidates = certsBySubject.get(issuer);
            if (candidates != null) {
                // Accept the first valid candidate that signed the last certificate of the given chain.
                for (X509Certificate candidate : candidates) {
                    try {
                        candidate.checkValidity(date);
                        cert.verify(candidate.getPublicKey());
                        path.add(candidate);
                        if ((debug != null) && Debug.isOn(stringTable[16])) {
                            System.out.println(stringTable[18]);
                            System.out.println(candidate);
                        }
                        return path.toArray(EMPTY_CERTIFICATES);
                    } catch(CertificateExpiredException e) {
                        if ((debug != null) && Debug.isOn(stringTable[16])) {
                            System.out.println(stringTable[15]);
                            System.out.println(candidate);
                        }
                    } catch(CertificateNotYetValidException e) {
                        if ((debug != null) && Debug.isOn(stringTable[16])) {
                            System.out.println(stringTable[12]);
                            System.out.println(candidate);
                        }
                    } catch(GeneralSecurityException e) {
                        if ((debug != null) && Debug.isOn(stringTable[16])) {
                            System.out.println(stringTable[17]);
                            System.out.println(candidate);
                        }
                    }
                }
            }
        }

        if ((debug != null) && Debug.isOn(stringTable[16])) {
            System.out.println(stringTable[14]);
        }

        throw new ValidationException(ValidationException.NO_TRUST_ANCHOR); 
    }

    /**
     * Returns the given certificate if it is trusted, or null otherwise.
     * @param toFind certificate to look up among the trusted certificates.
     * @return the given certificate if trusted, or null if not.
     */
    private X509Certificate findTrustedCertificate(X509Certificate toFind) {
        X500Principal subject = toFind.getSubjectX500Principal();
        List<X509Certificate> candidates = certsBySubject.get(subject);
        if (candidates != null) {
            for (X509Certificate candidate : candidates) {
                if (candidate.equals(toFind)) {
                    return toFind;
                }
            }
        }
        return null;
    }

    // Undoes the single-character masking of the string table entries.
    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x71;
        return chars;
    }

    // Decodes a string table entry with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
