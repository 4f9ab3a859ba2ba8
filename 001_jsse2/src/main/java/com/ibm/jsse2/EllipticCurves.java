/*
 * Finds the TLS id of a curve by comparing its parameters with each named curve that the "EC"
 * AlgorithmParameters provider can produce.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The TLS ids of the named elliptic curves.
 */
final class EllipticCurves {

    /**
     * Parallel to IDS: NAMES[i] has the id IDS[i].
     */
    private static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1" };

    private static final int[] IDS = { 23, 24, 25 };

    private EllipticCurves() {
    }

    /**
     * Returns the id of the named curve the parameters describe, or -1.
     */
    static int getCurveId(ECParameterSpec params) {
        for (int i = 0; i < NAMES.length; i++) {
            try {
                AlgorithmParameters named = AlgorithmParameters.getInstance("EC");
                named.init(new ECGenParameterSpec(NAMES[i]));
                ECParameterSpec spec = named.getParameterSpec(ECParameterSpec.class);
                // Parameters match only when the curve, generator, order and cofactor are all
                // equal; a spec with the same curve but another generator is not counted as that
                // named curve.
                if (spec.getCurve().equals(params.getCurve()) && spec.getGenerator().equals(params.getGenerator())
                        && spec.getOrder().equals(params.getOrder()) && spec.getCofactor() == params.getCofactor()) {
                    return IDS[i];
                }
            } catch (GeneralSecurityException e) {
                // curve not available here
            }
        }
        // Returned when no listed curve matches or none can be built.
        return -1;
    }
}
