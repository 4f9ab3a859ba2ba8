package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug setting, the system property krb5.debug.
 */
final class DebugPropertyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("krb5.debug");
    }
}
