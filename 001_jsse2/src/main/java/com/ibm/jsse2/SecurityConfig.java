package com.ibm.jsse2;

/**
 * The compliance settings: the system properties jsse2.sp800Mode (1 strict, 2 transition)
 * and jsse2.suiteBMode (1 for 128 bit, 2 for 192 bit); 0 when unset.
 */
final class SecurityConfig {

    private SecurityConfig() {
    }

    static int getSp800Mode() {
        return Integer.getInteger("jsse2.sp800Mode", 0);
    }

    static int getSuiteBMode() {
        return Integer.getInteger("jsse2.suiteBMode", 0);
    }
}
