package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Name types of GSS names.
 */
public final class GSSNameImpl {

    /**
     * The host-based service name type of RFC 2743 (1.3.6.1.5.6.2).
     */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743;

    static {
        try {
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid("1.3.6.1.5.6.2");
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private GSSNameImpl() {
    }
}
