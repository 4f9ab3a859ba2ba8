/*
 * Stand-in for the platform vendor's certificate path algorithm checker, which cannot be had:
 * it hands the work on to the JDK's own checker of disabled and constrained algorithms.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

import sun.security.validator.Validator;

public final class AlgorithmChecker extends PKIXCertPathChecker {

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    public AlgorithmChecker(TrustAnchor anchor) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, Validator.VAR_GENERIC);
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, null,
                Validator.VAR_GENERIC);
    }

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(constraints, Validator.VAR_GENERIC);
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        checker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return checker.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return checker.getSupportedExtensions();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
