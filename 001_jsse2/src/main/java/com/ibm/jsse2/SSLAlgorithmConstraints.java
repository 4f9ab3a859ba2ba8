/*
 * Combines three checks, each of which must pass. The algorithm name must be in the peer's list of
 * signature algorithms, if a list was given. The constraints set in the SSLParameters of the
 * socket or engine must permit it, if any were set. The JDK's certificate path constraints must
 * permit it, if requested. The public constructors take a socket or an engine and read its
 * parameters once; a null socket or engine means there are no user constraints.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

import sun.security.util.DisabledAlgorithmConstraints;

/**
 * The algorithm constraints of a connection: those set in its SSL parameters, the signature
 * algorithms its peer supports, and optionally the JDK's certificate path constraints.
 */
final class SSLAlgorithmConstraints implements AlgorithmConstraints {

    /**
     * Null when there was no socket or engine, or when its parameters hold no constraints; a null
     * value is skipped in every check.
     */
    private final AlgorithmConstraints userConstraints;

    // signature algorithms the peer supports, or null when not known
    private final String[] supportedAlgorithms;

    private final boolean withDefaultCertPathConstraints;

    SSLAlgorithmConstraints(SSLSocket socket, boolean withDefaultCertPathConstraints) {
        this(socket, null, withDefaultCertPathConstraints);
    }

    SSLAlgorithmConstraints(SSLSocket socket, String[] supportedAlgorithms, boolean withDefaultCertPathConstraints) {
        // The constraints are copied from the socket's parameters when the object is built, so
        // later changes to the socket are not seen.
        this(socket == null ? null : socket.getSSLParameters().getAlgorithmConstraints(), supportedAlgorithms,
                withDefaultCertPathConstraints);
    }

    SSLAlgorithmConstraints(SSLEngine engine, boolean withDefaultCertPathConstraints) {
        this(engine, null, withDefaultCertPathConstraints);
    }

    SSLAlgorithmConstraints(SSLEngine engine, String[] supportedAlgorithms, boolean withDefaultCertPathConstraints) {
        this(engine == null ? null : engine.getSSLParameters().getAlgorithmConstraints(), supportedAlgorithms,
                withDefaultCertPathConstraints);
    }

    private SSLAlgorithmConstraints(AlgorithmConstraints userConstraints, String[] supportedAlgorithms,
            boolean withDefaultCertPathConstraints) {
        this.userConstraints = userConstraints;
        this.supportedAlgorithms = supportedAlgorithms;
        this.withDefaultCertPathConstraints = withDefaultCertPathConstraints;
    }

    private AlgorithmConstraints defaults() {
        // Looked up again on every check rather than stored.
        return withDefaultCertPathConstraints ? DisabledAlgorithmConstraints.certPathConstraints() : null;
    }

    /**
     * Compares names without regard to case; with no list at all, every name counts as supported.
     */
    private boolean isSupported(String algorithm) {
        if (supportedAlgorithms == null) {
            return true;
        }
        for (String supported : supportedAlgorithms) {
            if (supported.equalsIgnoreCase(algorithm)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        AlgorithmConstraints defaults = defaults();
        // The cheapest check, the name list, runs first, and the evaluation stops at the first
        // constraint that refuses.
        return isSupported(algorithm)
                && (userConstraints == null || userConstraints.permits(primitives, algorithm, parameters))
                && (defaults == null || defaults.permits(primitives, algorithm, parameters));
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        AlgorithmConstraints defaults = defaults();
        // A key alone carries no algorithm name here, so the peer's list plays no part in this
        // check.
        return (userConstraints == null || userConstraints.permits(primitives, key))
                && (defaults == null || defaults.permits(primitives, key));
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        AlgorithmConstraints defaults = defaults();
        // The same order as the name-only check, with the key passed on to both sets of
        // constraints.
        return isSupported(algorithm)
                && (userConstraints == null || userConstraints.permits(primitives, algorithm, key, parameters))
                && (defaults == null || defaults.permits(primitives, algorithm, key, parameters));
    }
}
