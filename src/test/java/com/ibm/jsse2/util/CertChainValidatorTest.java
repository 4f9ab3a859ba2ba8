/*
 * Checks CertChainValidator over certificates issued by TestCertificates. It completes a
 * one-certificate chain with a trusted issuer from a key store, and it cuts a chain off at its
 * trusted certificate. It refuses chains with no trusted issuer, an expired root, a signature from
 * a different key, or an issuer that is not a CA. Refusals surface as ValidationException, and
 * where the tests check it, the exception names the certificate at fault and the cause.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

public class CertChainValidatorTest {

    private static final String TYPE = CertChainValidator.COLLECTION_TYPE;

    // The variant names of the validator are hidden strings: the blank name is the one that validates.
    private static final String VARIANT = "";

    @Test
    public void completesAChainWithATrustedIssuerFromAKeyStore() throws Exception {
        TestCertificates root = TestCertificates.issue("CN=Root", null, true);
        TestCertificates server = TestCertificates.issue("CN=server", root, false);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("root", root.certificate);

        X509Certificate[] chain = CertChainValidator.forKeyStore(TYPE, VARIANT, store)
                .validate(new X509Certificate[] { server.certificate });

        // The validator appends the trusted root it found in the store.
        assertArrayEquals(new X509Certificate[] { server.certificate, root.certificate }, chain);
    }

    @Test
    public void endsAChainAtItsTrustedCertificate() throws Exception {
        TestCertificates root = TestCertificates.issue("CN=Root", null, true);
        TestCertificates server = TestCertificates.issue("CN=server", root, false);
        // Issued with the same arguments refusesAnExpiredRoot uses for its expired root. Here it
        // comes after the trusted root and is dropped from the result.
        TestCertificates expiredCrossSigner = TestCertificates.issue("CN=Old Root", null, true, -60, 30, null);

        X509Certificate[] chain = CertChainValidator.forCertificates(TYPE, VARIANT, Arrays.asList(root.certificate))
                .validate(new X509Certificate[] { server.certificate, root.certificate,
                        expiredCrossSigner.certificate });

        assertArrayEquals(new X509Certificate[] { server.certificate, root.certificate }, chain);
    }

    /**
     * Any CertificateException is caught but must be a ValidationException. The AssertionError
     * from fail is not a CertificateException, so it escapes the catch.
     */
    private static void assertRefused(X509Certificate[] chain, X509Certificate... trusted) {
        try {
            CertChainValidator.forCertificates(TYPE, VARIANT, Arrays.asList(trusted)).validate(chain);
            fail("chain accepted");
        } catch (CertificateException e) {
            assertTrue(e instanceof ValidationException);
        }
    }

    @Test
    public void refusesAChainWithoutTrustedIssuer() throws Exception {
        TestCertificates root = TestCertificates.issue("CN=Root", null, true);
        // other has the same subject name as root but its own key, so sharing root's name does not
        // make its chain trusted.
        TestCertificates other = TestCertificates.issue("CN=Root", null, true);
        TestCertificates server = TestCertificates.issue("CN=server", other, false);

        assertRefused(new X509Certificate[] { server.certificate }, root.certificate);
    }

    @Test
    public void refusesAnExpiredRoot() throws Exception {
        TestCertificates root = TestCertificates.issue("CN=Root", null, true, -60, 30, null);
        TestCertificates server = TestCertificates.issue("CN=server", root, false);

        // The root is both in the chain and trusted, and the chain is still refused.
        assertRefused(new X509Certificate[] { server.certificate, root.certificate }, root.certificate);
        // an expired issuer found among the trusted certificates does not complete a chain either
        assertRefused(new X509Certificate[] { server.certificate }, root.certificate);
    }

    @Test
    public void refusesABadSignature() throws Exception {
        TestCertificates root = TestCertificates.issue("CN=Root", null, true);
        TestCertificates impostor = TestCertificates.issue("CN=Root", null, true);
        // impostor shares root's name, so server is paired with root and the signature check
        // fails.
        TestCertificates server = TestCertificates.issue("CN=server", impostor, false);

        try {
            CertChainValidator.forCertificates(TYPE, VARIANT, Arrays.asList(root.certificate))
                    .validate(new X509Certificate[] { server.certificate, root.certificate });
            fail("chain accepted");
        } catch (ValidationException e) {
            // The exception names the certificate whose signature failed, not its issuer.
            assertSame(server.certificate, e.getCertificate());
            assertTrue(e.getCause() instanceof SignatureException);
        }
    }

    @Test
    public void refusesAnIssuerThatIsNotACertificateAuthority() throws Exception {
        // The third argument is false, as for the end-entity certificates in these tests, yet this
        // certificate signs server.
        TestCertificates issuer = TestCertificates.issue("CN=Issuer", null, false);
        TestCertificates server = TestCertificates.issue("CN=server", issuer, false);

        try {
            CertChainValidator.forCertificates(TYPE, VARIANT, Arrays.asList(issuer.certificate))
                    .validate(new X509Certificate[] { server.certificate });
            fail("chain accepted");
        } catch (ValidationException e) {
            // Here the certificate named is the issuer, not the server certificate as in the
            // signature case.
            assertSame(issuer.certificate, e.getCertificate());
        }
    }
}
