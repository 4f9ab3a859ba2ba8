/*
 * Builds and validates X.509 certificate chains against a fixed set of trust anchors, using
 * java.security.cert path validation and path building with PKIX parameters. A constructor turns
 * the trusted certificates (or given PKIXBuilderParameters) into shared parameters and a
 * subject-to-keys index. buildChain walks the presented chain from the leaf, looking for a trusted
 * certificate or a trusted issuer. When it finds one it hands the prefix to validatePath;
 * otherwise it falls back to buildWithCertStore, which searches the presented and extra
 * certificates. Each call works on a clone of the shared parameters, while pathLength records the
 * length of the most recently validated path.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Instances are created with package access and then used through the CertChainValidator entry
 * point buildChain.
 */
public final class PkixChainBuilder extends CertChainValidator {
    private static final boolean defaultEnabled = true;
    /**
     * Read once in the static initializer and applied only by configureRevocation.
     */
    private static final boolean revocationEnabled;
    /**
     * Trusted certificates, matched by equality in buildChain and returned unchanged by
     * getCertificates.
     */
    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters params;
    /**
     * Index from subject name to the public keys of every trusted certificate with that subject,
     * so a certificate counts as trusted when its subject and key match even if the object
     * differs.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    private final CertificateFactory certFactory;
    /**
     * When true, issuer keys are actually checked by signature, and a chain that reaches no
     * trusted certificate is always rejected instead of being handed to the builder.
     */
    private final boolean verifySignatures;
    /**
     * Stays -1 until validatePath first runs; buildWithCertStore never updates it.
     */
    private int pathLength = -1;
    private static final String[] strings;

    /**
     * When the collection is already a Set it is used directly rather than copied, so later
     * changes the caller makes to that set affect which certificates count as trusted.
     */
    PkixChainBuilder(final String name, final Collection<X509Certificate> certificates) {
        super(strings[3], name);

        if (certificates instanceof Set) {
            this.trustedCerts = (Set<X509Certificate>) certificates;
        } else {
            this.trustedCerts = new HashSet<X509Certificate>(certificates);
        }
        // Each trusted certificate becomes an anchor with no name constraints;
        // PKIXBuilderParameters rejects an empty anchor set, and that failure is rethrown
        // unchecked.
        final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (final X509Certificate cert : certificates) {
            anchors.add(new TrustAnchor(cert, null));
        }
        try {
            this.params = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[9] + e.toString(), e);
        }
        this.configureRevocation(name);
        // Several certificates with one subject add their keys to the same list, so a subject can
        // map to more than one key.
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (final X509Certificate cert : certificates) {
            final X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> list;
            if (this.keysBySubject.containsKey(subject)) {
                list = this.keysBySubject.get(subject);
            } else {
                list = new ArrayList<PublicKey>();
                this.keysBySubject.put(subject, list);
            }
            list.add(cert.getPublicKey());
        }
        try {
            this.certFactory = CertificateFactory.getInstance(strings[12], strings[13]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[8], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[10], e);
        }
        this.verifySignatures = name.equals(strings[11]);
    }

    /**
     * Unlike the other constructor this one leaves the revocation setting of the supplied
     * parameters as it is and keeps a reference to them rather than a copy.
     */
    PkixChainBuilder(final String name, final PKIXBuilderParameters params) {
        super(strings[3], name);
        this.trustedCerts = new HashSet<X509Certificate>();
        final Iterator<TrustAnchor> iterator = params.getTrustAnchors().iterator();
        while (iterator.hasNext()) {
            final X509Certificate trustedCert = iterator.next().getTrustedCert();
            // Anchors given only as a name and key carry no certificate, so they reach neither
            // trustedCerts nor the key index, but they stay in params for the validator.
            if (trustedCert != null) {
                this.trustedCerts.add(trustedCert);
            }
        }
        this.params = params;
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (final X509Certificate cert : this.trustedCerts) {
            final X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> list;
            if (this.keysBySubject.containsKey(subject)) {
                list = this.keysBySubject.get(subject);
            } else {
                list = new ArrayList<PublicKey>();
                this.keysBySubject.put(subject, list);
            }
            list.add(cert.getPublicKey());
        }
        try {
            this.certFactory = CertificateFactory.getInstance(strings[12], strings[13]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[8], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[10], e);
        }
        this.verifySignatures = name.equals(strings[11]);
    }

    @Override
    public Collection<X509Certificate> getCertificates() {
        return this.trustedCerts;
    }

    public int getPathLength() {
        return this.pathLength;
    }

    private void configureRevocation(final String name) {
        // Revocation checking follows the system property only for the two matching variants
        if (name == strings[5] || name == strings[4]) {
            this.params.setRevocationEnabled(revocationEnabled);
        } else {
            this.params.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getParameters() {
        return this.params;
    }

    /**
     * Order of checks: an empty chain is rejected, then a trusted certificate inside the chain,
     * then a trusted issuer of the last certificate, and finally either a rejection
     * (verifySignatures) or a path search over the supplied certificates.
     */
    @Override
    X509Certificate[] buildChain(final X509Certificate[] chain, final Collection<X509Certificate> otherCerts, final AlgorithmConstraints algorithmConstraints, final Object options) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[7]);
        }
        // The clone takes the checker, date, anchor and cert-store changes made below, so repeated
        // calls don't accumulate them on the shared params.
        final PKIXBuilderParameters pkixBuilderParameters = (PKIXBuilderParameters)this.params.clone();
        if (algorithmConstraints != null) {
            pkixBuilderParameters.addCertPathChecker(new AlgorithmChecker(algorithmConstraints));
        }
        X500Principal expectedSubject = null;
        for (int i = 0; i < chain.length; ++i) {
            final X509Certificate cert = chain[i];
            final X500Principal subject = cert.getSubjectX500Principal();
            // A break in the subject/issuer linkage means the chain is not in order, so the
            // builder is left to find a path among the certificates.
            if (i != 0 && !subject.equals(expectedSubject)) {
                return this.buildWithCertStore(chain, otherCerts, pkixBuilderParameters);
            }
            // For example, with chain [leaf, intermediate, root] and root trusted, this holds at i
            // = 2, so [leaf, intermediate] is validated and the anchor's certificate is appended,
            // giving three entries.
            if (this.trustedCerts.contains(cert) || (this.keysBySubject.containsKey(subject) && this.keysBySubject.get(subject).contains(cert.getPublicKey()))) {
                // A trusted leaf is returned alone without any path validation.
                if (i == 0) {
                    return new X509Certificate[] { chain[0] };
                }
                final X509Certificate[] path = new X509Certificate[i];
                System.arraycopy(chain, 0, path, 0, i);
                return this.validatePath(path, pkixBuilderParameters);
            }
            else {
                expectedSubject = cert.getIssuerX500Principal();
            }
        }
        final X509Certificate last = chain[chain.length - 1];
        final X500Principal issuer = last.getIssuerX500Principal();
        // No certificate in the chain is trusted, but the last one names a trusted subject as its
        // issuer and, where required, is signed by one of that subject's keys, so the whole chain
        // is validated against the anchors.
        if (this.keysBySubject.containsKey(issuer) && this.verifyWithAnyKey(this.keysBySubject.get(issuer), last)) {
            return this.validatePath(chain, pkixBuilderParameters);
        }
        if (this.verifySignatures) {
            if (chain.length > 1) {
                final X509Certificate[] path = new X509Certificate[chain.length - 1];
                System.arraycopy(chain, 0, path, 0, path.length);
                try {
                    // The last presented certificate is made the only anchor so that validation
                    // can report why the rest of the chain fails; when validation passes its
                    // result is discarded and the missing-anchor exception below is thrown.
                    pkixBuilderParameters.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                }
                catch (InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                this.validatePath(path, pkixBuilderParameters);
            }
            throw new ValidationException(ValidationException.NO_TRUST_ANCHOR);
        }
        return this.buildWithCertStore(chain, otherCerts, pkixBuilderParameters);
    }

    /**
     * The first key whose signature check succeeds wins, and any exception from verify just moves
     * on to the next key; an empty list gives false. With verifySignatures off, the issuer name
     * match alone is accepted and no signature is checked here.
     */
    private boolean verifyWithAnyKey(final List<PublicKey> keys, final X509Certificate cert) {
        if (this.verifySignatures) {
            for (final PublicKey publicKey : keys) {
                try {
                    cert.verify(publicKey);
                    return true;
                }
                catch (Exception e) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A CertPath excludes its trust anchor, so the array gets one extra slot for the anchor's
     * certificate; an anchor with only a name and key cannot fill it and is rejected.
     */
    private static X509Certificate[] toCertificateChain(final CertPath certPath, final TrustAnchor trustAnchor) throws CertificateException {
        final List certificates = certPath.getCertificates();
        final X509Certificate[] chain = new X509Certificate[certificates.size() + 1];
        certificates.toArray(chain);
        final X509Certificate trustedCert = trustAnchor.getTrustedCert();
        if (trustedCert == null) {
            throw new ValidationException(strings[14]);
        }
        chain[chain.length - 1] = trustedCert;
        return chain;
    }

    /**
     * With no validation date set on this validator, the parameters keep whatever date they
     * already hold.
     */
    private void applyDate(final PKIXBuilderParameters pkixBuilderParameters) {
        final Date validationDate = this.validationDate;
        if (validationDate != null) {
            pkixBuilderParameters.setDate(validationDate);
        }
    }

    /**
     * Any GeneralSecurityException from the validator lookup, path encoding or validation is
     * rethrown as a ValidationException with its message appended.
     */
    private X509Certificate[] validatePath(final X509Certificate[] chain, final PKIXBuilderParameters parameters) throws CertificateException {
        try {
            this.applyDate(parameters);
            final CertPathValidator validator = CertPathValidator.getInstance(strings[3], strings[0]);
            final CertPath certPath = this.certFactory.generateCertPath(Arrays.asList(chain));
            // The length is recorded before validation, so it is updated even when the path then
            // fails.
            this.pathLength = chain.length;
            return toCertificateChain(certPath, ((PKIXCertPathValidatorResult)validator.validate(certPath, parameters)).getTrustAnchor());
        }
        catch (GeneralSecurityException e) {
            throw new ValidationException(strings[6] + e.toString(), e);
        }
    }

    /**
     * The target selector pins the leaf, and the cert store holds the presented chain plus any
     * extra certificates, so the builder may use them in any order to reach an anchor.
     */
    private X509Certificate[] buildWithCertStore(final X509Certificate[] chain, final Collection<X509Certificate> otherCerts, final PKIXBuilderParameters parameters) throws CertificateException {
        try {
            this.applyDate(parameters);
            final X509CertSelector targetCertConstraints = new X509CertSelector();
            targetCertConstraints.setCertificate(chain[0]);
            parameters.setTargetCertConstraints(targetCertConstraints);
            final Collection<X509Certificate> certs = new ArrayList<X509Certificate>();
            certs.addAll(Arrays.asList(chain));
            if (otherCerts != null) {
                certs.addAll(otherCerts);
            }
            // The store is added to the cloned parameters, so it exists only for this call.
            parameters.addCertStore(CertStore.getInstance(strings[2], new CollectionCertStoreParameters(certs), strings[0]));
            final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)CertPathBuilder.getInstance(strings[3], strings[0]).build(parameters);
            return toCertificateChain(result.getCertPath(), result.getTrustAnchor());
        }
        catch (GeneralSecurityException e) {
            throw new ValidationException(strings[1] + e.toString(), e);
        }
    }

    // Decodes the XOR-masked string table and reads the revocation property
    static {
        // Sixteen slots, filled one per pass of the loop below.
        final String[] table = new String[16];
        String intern = "";
        int n = -1;
        final String[] array = table;
        int n2 = 0;
        decode:
        while (true) {
            final char[] charArray = intern.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                // Each character is combined with one of five key characters chosen by its
                // position modulo 5, so the key repeats every five characters.
                final int n3 = i % 5;
                charArray[i] ^= ((n3 == 0) ? '{' : ((n3 == 1) ? 'I' : ((n3 == 2) ? 'k' : ((n3 == 3) ? '|' : 'J'))));
            }
            intern = new String(charArray).intern();
            // The state n starts at -1, so the first pass takes the default branch and fills slot
            // 0; each case k then fills slot k + 1, and case 14 fills slot 15 and ends the loop.
            switch (n) {
                case 0: {
                    array[n2] = intern;
                    n = 1;
                    n2 = 2;
                    intern = "";
                    continue;
                }
                case 1: {
                    array[n2] = intern;
                    n = 2;
                    n2 = 3;
                    intern = "";
                    continue;
                }
                case 2: {
                    array[n2] = intern;
                    n = 3;
                    n2 = 4;
                    intern = "";
                    continue;
                }
                case 3: {
                    array[n2] = intern;
                    n = 4;
                    n2 = 5;
                    intern = "";
                    continue;
                }
                case 4: {
                    array[n2] = intern;
                    n = 5;
                    n2 = 6;
                    intern = "";
                    continue;
                }
                case 5: {
                    array[n2] = intern;
                    n = 6;
                    n2 = 7;
                    intern = "";
                    continue;
                }
                case 6: {
                    array[n2] = intern;
                    n = 7;
                    n2 = 8;
                    intern = "";
                    continue;
                }
                case 7: {
                    array[n2] = intern;
                    n = 8;
                    n2 = 9;
                    intern = "";
                    continue;
                }
                case 8: {
                    array[n2] = intern;
                    n = 9;
                    n2 = 10;
                    intern = "";
                    continue;
                }
                case 9: {
                    array[n2] = intern;
                    n = 10;
                    n2 = 11;
                    intern = "";
                    continue;
                }
                case 10: {
                    array[n2] = intern;
                    n = 11;
                    n2 = 12;
                    intern = "";
                    continue;
                }
                case 11: {
                    array[n2] = intern;
                    n = 12;
                    n2 = 13;
                    intern = "";
                    continue;
                }
                case 12: {
                    array[n2] = intern;
                    n = 13;
                    n2 = 14;
                    intern = "";
                    continue;
                }
                case 13: {
                    array[n2] = intern;
                    n = 14;
                    n2 = 15;
                    intern = "";
                    continue;
                }
                case 14: {
                    array[n2] = intern;
                    strings = array;
                    // The system property is read with privileges, and the flag is true only when
                    // that property is set to true.
                    revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(PkixChainBuilder.strings[15]));
                    break decode;
                }
                default: {
                    array[n2] = intern;
                    n = 0;
                    n2 = 1;
                    intern = "";
                    continue;
                }
            }
        }
    }
}
