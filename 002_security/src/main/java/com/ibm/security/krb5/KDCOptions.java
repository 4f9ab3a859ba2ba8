package com.ibm.security.krb5;

/**
 * The KDC options of a ticket request, numbered as in RFC 4120 (1 forwardable, 3 proxiable,
 * 8 renewable).
 */
public class KDCOptions {

    final sun.security.krb5.internal.KDCOptions options = new sun.security.krb5.internal.KDCOptions();

    public void set(int option, boolean value) {
        options.set(option, value);
    }
}
