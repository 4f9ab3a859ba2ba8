package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A failure to find or parse the realm of a principal.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(sun.security.krb5.KrbException cause) {
        super(cause);
    }
}
