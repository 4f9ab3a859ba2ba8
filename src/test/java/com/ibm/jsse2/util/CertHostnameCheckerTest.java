/*
 * Checks CertHostnameChecker. IP addresses are matched against the certificate's subject
 * alternative names, and IPv6 addresses match in any textual form. An IP address found only in the
 * common name is refused. matchesPrincipal compares a host with the principal's most specific CN,
 * ignoring case.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class CertHostnameCheckerTest {

    @Test
    public void verifiesAnIpAddressAgainstTheSubjectAlternativeNames() throws Exception {
        X509Certificate cert = TestCertificates.issue("CN=server", null, false, -1, 30, "10.1.2.3").certificate;
        CertHostnameChecker checker = CertHostnameChecker.forType(CertHostnameChecker.TYPE_TLS);

        checker.verify("10.1.2.3", cert);
        // A neighbouring IPv4 address and the IPv6 loopback must both fail.
        for (String other : new String[] { "10.1.2.4", "::1" }) {
            try {
                checker.verify(other, cert);
                throw new AssertionError(other + " accepted");
            } catch (CertificateException expected) {
                // refused
            }
        }
    }

    @Test
    public void matchesAnIpv6AddressInAnyOfItsForms() throws Exception {
        X509Certificate cert = TestCertificates.issue("CN=server", null, false, -1, 30, "fe80::1:2").certificate;
        CertHostnameChecker checker = CertHostnameChecker.forType(CertHostnameChecker.TYPE_TLS);

        checker.verify("fe80::1:2", cert);
        // The fully written, upper-case form names the same address as fe80::1:2, so it matches.
        checker.verify("FE80:0:0:0:0:0:1:2", cert);
        try {
            checker.verify("fe80::1:3", cert);
            throw new AssertionError("fe80::1:3 accepted");
        } catch (CertificateException expected) {
            // refused
        }
    }

    @Test(expected = CertificateException.class)
    public void refusesAnIpAddressWithoutSubjectAlternativeNames() throws Exception {
        X509Certificate cert = TestCertificates.issue("CN=10.1.2.3", null, false).certificate;

        // Here the address appears only in the CN, and the LDAP checker refuses it.
        CertHostnameChecker.forType(CertHostnameChecker.TYPE_LDAP).verify("10.1.2.3", cert);
    }

    @Test
    public void matchesThePrincipalsMostSpecificCommonName() {
        X500Principal principal = new X500Principal("CN=Host.Example, OU=Unit, O=Org");

        assertTrue(CertHostnameChecker.matchesPrincipal("host.example", principal));
        // Unit is an OU value, not a CN, so it does not match.
        assertFalse(CertHostnameChecker.matchesPrincipal("Unit", principal));
        assertFalse(CertHostnameChecker.matchesPrincipal("other.example", principal));
    }
}
