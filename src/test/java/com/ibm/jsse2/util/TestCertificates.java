/*
 * Builds EC key pairs and X.509 certificates for tests with the JDK's internal CertAndKeyGen,
 * either self-signed or signed with another TestCertificates' private key. Each result carries its
 * private key, so a root must be issued first and then passed as the issuer of the certificates
 * below it. Optional extensions make a certificate a CA or give it an IP address subject
 * alternative name, and the validity window is set in days relative to the current clock.
 */
package com.ibm.jsse2.util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;

/**
 * EC certificates made for the tests with the JDK's own certificate generator.
 */
public final class TestCertificates {

    public final X509Certificate certificate;

    public final PrivateKey privateKey;

    private TestCertificates(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * A certificate for the subject, signed by the issuer (self-signed when null), valid from
     * the given number of days from now for the given number of days.
     */
    public static TestCertificates issue(String subject, TestCertificates issuer, boolean ca, int fromDays,
            int days, String ipAddress) throws Exception {
        // With an issuer, the generator signs with the issuer's private key and names the issuer
        // by that certificate's subject, so issuer and subject names link up in a chain;
        // getSelfCertificate below then signs with this key rather than the new one.
        CertAndKeyGen generator = issuer == null
                ? new CertAndKeyGen("EC", "SHA256withECDSA")
                : new CertAndKeyGen("EC", "SHA256withECDSA", null, issuer.privateKey,
                        new X500Name(issuer.certificate.getSubjectX500Principal().getName()));
        // Makes the subject's 256-bit EC key pair; this has to run before getSelfCertificate and
        // getPrivateKey.
        generator.generate(256);
        CertificateExtensions extensions = new CertificateExtensions();
        if (ca) {
            // CA flag set with a path length constraint of 3, so at most three further CA
            // certificates may follow below this one in a path.
            extensions.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, 3));
        }
        if (ipAddress != null) {
            GeneralNames names = new GeneralNames().add(new GeneralName(new IPAddressName(ipAddress)));
            extensions.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(names));
        }
        // The long literal keeps the multiplication in long arithmetic: 30 days is 2,592,000,000
        // ms, which would overflow an int; fromDays of -1 puts the start one day in the past.
        Date start = new Date(System.currentTimeMillis() + fromDays * 86400000L);
        // The validity length is given in seconds, so 30 days becomes 2,592,000.
        X509Certificate certificate = generator.getSelfCertificate(new X500Name(subject), start, days * 86400L,
                extensions);
        return new TestCertificates(certificate, generator.getPrivateKey());
    }

    public static TestCertificates issue(String subject, TestCertificates issuer, boolean ca) throws Exception {
        // Starts one day ago and lasts 30 days, so the certificate is already valid when made,
        // with no IP address name.
        return issue(subject, issuer, ca, -1, 30, null);
    }
}
