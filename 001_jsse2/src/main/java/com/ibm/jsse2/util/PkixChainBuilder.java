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

public final class PkixChainBuilder extends CertChainValidator {
    private static final boolean defaultEnabled = true;
    private static final boolean revocationEnabled;
    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters params;
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    private final CertificateFactory certFactory;
    private final boolean verifySignatures;
    private int pathLength = -1;
    private static final String[] strings;

    PkixChainBuilder(final String s, final Collection<X509Certificate> c) {
        super(PkixChainBuilder.strings[3], s);

        if (c instanceof Set) {
            this.trustedCerts = (Set<X509Certificate>) c;
        } else {
            this.trustedCerts = new HashSet<X509Certificate>(c);
        }
        final Set<TrustAnchor> set = new HashSet<TrustAnchor>();
        for (final X509Certificate x509Certificate : c) {
            set.add(new TrustAnchor(x509Certificate, null));
        }
        try {
            this.params = new PKIXBuilderParameters(set, null);
        } catch (InvalidAlgorithmParameterException ex2) {
            throw new RuntimeException(PkixChainBuilder.strings[9] + ex2.toString(), ex2);
        }
        this.configureRevocation(s);
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (final X509Certificate x509Certificate2 : c) {
            final X500Principal subjectX500Principal = x509Certificate2.getSubjectX500Principal();
            List<PublicKey> list;
            if (this.keysBySubject.containsKey(subjectX500Principal)) {
                list = this.keysBySubject.get(subjectX500Principal);
            } else {
                list = new ArrayList<PublicKey>();
                this.keysBySubject.put(subjectX500Principal, list);
            }
            list.add(x509Certificate2.getPublicKey());
        }
        try {
            this.certFactory = CertificateFactory.getInstance(PkixChainBuilder.strings[12], PkixChainBuilder.strings[13]);
        } catch (CertificateException ex3) {
            throw new RuntimeException(PkixChainBuilder.strings[8], ex3);
        } catch (NoSuchProviderException ex4) {
            throw new RuntimeException(PkixChainBuilder.strings[10], ex4);
        }
        this.verifySignatures = s.equals(PkixChainBuilder.strings[11]);
    }

    PkixChainBuilder(final String s, final PKIXBuilderParameters params) {
        super(PkixChainBuilder.strings[3], s);
        this.trustedCerts = new HashSet<X509Certificate>();
        final Iterator<TrustAnchor> iterator = params.getTrustAnchors().iterator();
        while (iterator.hasNext()) {
            final X509Certificate trustedCert = iterator.next().getTrustedCert();
            if (trustedCert != null) {
                this.trustedCerts.add(trustedCert);
            }
        }
        this.params = params;
        this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (final X509Certificate x509Certificate : this.trustedCerts) {
            final X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            List<PublicKey> list;
            if (this.keysBySubject.containsKey(subjectX500Principal)) {
                list = this.keysBySubject.get(subjectX500Principal);
            } else {
                list = new ArrayList<PublicKey>();
                this.keysBySubject.put(subjectX500Principal, list);
            }
            list.add(x509Certificate.getPublicKey());
        }
        try {
            this.certFactory = CertificateFactory.getInstance(PkixChainBuilder.strings[12], PkixChainBuilder.strings[13]);
        } catch (CertificateException ex) {
            throw new RuntimeException(PkixChainBuilder.strings[8], ex);
        } catch (NoSuchProviderException ex2) {
            throw new RuntimeException(PkixChainBuilder.strings[10], ex2);
        }
        this.verifySignatures = s.equals(PkixChainBuilder.strings[11]);
    }

    @Override
    public Collection<X509Certificate> getCertificates() {
        return this.trustedCerts;
    }

    public int getPathLength() {
        return this.pathLength;
    }

    private void configureRevocation(final String s) {
        // Revocation checking follows the system property only for the two matching variants
        if (s == PkixChainBuilder.strings[5] || s == PkixChainBuilder.strings[4]) {
            this.params.setRevocationEnabled(PkixChainBuilder.revocationEnabled);
        } else {
            this.params.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getParameters() {
        return this.params;
    }

    @Override
    X509Certificate[] buildChain(final X509Certificate[] array, final Collection<X509Certificate> col, final AlgorithmConstraints algorithmConstraints, final Object o) throws CertificateException {
        if (array == null || array.length == 0) {
            throw new CertificateException(PkixChainBuilder.strings[7]);
        }
        final PKIXBuilderParameters pkixBuilderParameters = (PKIXBuilderParameters)this.params.clone();
        if (algorithmConstraints != null) {
            pkixBuilderParameters.addCertPathChecker(new AlgorithmChecker(algorithmConstraints));
        }
        X500Principal x500Principal = null;
        for (int i = 0; i < array.length; ++i) {
            final X509Certificate x509Certificate = array[i];
            final X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            if (i != 0 && !subjectX500Principal.equals(x500Principal)) {
                return this.buildWithCertStore(array, col, pkixBuilderParameters);
            }
            if (this.trustedCerts.contains(x509Certificate) || (this.keysBySubject.containsKey(subjectX500Principal) && this.keysBySubject.get(subjectX500Principal).contains(x509Certificate.getPublicKey()))) {
                if (i == 0) {
                    return new X509Certificate[] { array[0] };
                }
                final X509Certificate[] array2 = new X509Certificate[i];
                System.arraycopy(array, 0, array2, 0, i);
                return this.validatePath(array2, pkixBuilderParameters);
            }
            else {
                x500Principal = x509Certificate.getIssuerX500Principal();
            }
        }
        final X509Certificate x509Certificate2 = array[array.length - 1];
        final X500Principal issuerX500Principal = x509Certificate2.getIssuerX500Principal();
        final X500Principal subjectX500Principal2 = x509Certificate2.getSubjectX500Principal();
        if (this.keysBySubject.containsKey(issuerX500Principal) && this.verifyWithAnyKey(this.keysBySubject.get(issuerX500Principal), x509Certificate2)) {
            return this.validatePath(array, pkixBuilderParameters);
        }
        if (this.verifySignatures) {
            if (array.length > 1) {
                final X509Certificate[] array3 = new X509Certificate[array.length - 1];
                System.arraycopy(array, 0, array3, 0, array3.length);
                try {
                    pkixBuilderParameters.setTrustAnchors(Collections.singleton(new TrustAnchor(array[array.length - 1], null)));
                }
                catch (InvalidAlgorithmParameterException ex) {
                    throw new CertificateException(ex);
                }
                this.validatePath(array3, pkixBuilderParameters);
            }
            throw new ValidationException(ValidationException.NO_TRUST_ANCHOR);
        }
        return this.buildWithCertStore(array, col, pkixBuilderParameters);
    }

    private boolean verifyWithAnyKey(final List<PublicKey> list, final X509Certificate x509Certificate) {
        if (this.verifySignatures) {
            for (final PublicKey publicKey : list) {
                try {
                    x509Certificate.verify(publicKey);
                    return true;
                }
                catch (Exception ex) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    private static X509Certificate[] toCertificateChain(final CertPath certPath, final TrustAnchor trustAnchor) throws CertificateException {
        final List certificates = certPath.getCertificates();
        final X509Certificate[] chain = new X509Certificate[certificates.size() + 1];
        certificates.toArray(chain);
        final X509Certificate trustedCert = trustAnchor.getTrustedCert();
        if (trustedCert == null) {
            throw new ValidationException(PkixChainBuilder.strings[14]);
        }
        chain[chain.length - 1] = trustedCert;
        return chain;
    }

    private void applyDate(final PKIXBuilderParameters pkixBuilderParameters) {
        final Date validationDate = this.validationDate;
        if (validationDate != null) {
            pkixBuilderParameters.setDate(validationDate);
        }
    }

    private X509Certificate[] validatePath(final X509Certificate[] array, final PKIXBuilderParameters pkixBuilderParameters) throws CertificateException {
        try {
            this.applyDate(pkixBuilderParameters);
            final CertPathValidator instance = CertPathValidator.getInstance(PkixChainBuilder.strings[3], PkixChainBuilder.strings[0]);
            final CertPath certPath = this.certFactory.generateCertPath(Arrays.asList(array));
            this.pathLength = array.length;
            return toCertificateChain(certPath, ((PKIXCertPathValidatorResult)instance.validate(certPath, pkixBuilderParameters)).getTrustAnchor());
        }
        catch (GeneralSecurityException ex) {
            throw new ValidationException(PkixChainBuilder.strings[6] + ex.toString(), ex);
        }
    }

    private X509Certificate[] buildWithCertStore(final X509Certificate[] array, final Collection<X509Certificate> col, final PKIXBuilderParameters pkixBuilderParameters) throws CertificateException {
        try {
            this.applyDate(pkixBuilderParameters);
            final X509CertSelector targetCertConstraints = new X509CertSelector();
            targetCertConstraints.setCertificate(array[0]);
            pkixBuilderParameters.setTargetCertConstraints(targetCertConstraints);
            final Collection<X509Certificate> collection = new ArrayList<X509Certificate>();
            collection.addAll(Arrays.asList(array));
            if (col != null) {
                collection.addAll(col);
            }
            pkixBuilderParameters.addCertStore(CertStore.getInstance(PkixChainBuilder.strings[2], new CollectionCertStoreParameters(collection), PkixChainBuilder.strings[0]));
            final PKIXCertPathBuilderResult pkixCertPathBuilderResult = (PKIXCertPathBuilderResult)CertPathBuilder.getInstance(PkixChainBuilder.strings[3], PkixChainBuilder.strings[0]).build(pkixBuilderParameters);
            return toCertificateChain(pkixCertPathBuilderResult.getCertPath(), pkixCertPathBuilderResult.getTrustAnchor());
        }
        catch (GeneralSecurityException ex) {
            throw new ValidationException(PkixChainBuilder.strings[1] + ex.toString(), ex);
        }
    }

    // Decodes the XOR-masked string table and reads the revocation property
    static {
        final String[] table = new String[16];
        String intern = "";
        int n = -1;
        final String[] array = table;
        int n2 = 0;
        decode:
        while (true) {
            final char[] charArray = intern.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                final int n3 = i % 5;
                charArray[i] ^= ((n3 == 0) ? '{' : ((n3 == 1) ? 'I' : ((n3 == 2) ? 'k' : ((n3 == 3) ? '|' : 'J'))));
            }
            intern = new String(charArray).intern();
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
