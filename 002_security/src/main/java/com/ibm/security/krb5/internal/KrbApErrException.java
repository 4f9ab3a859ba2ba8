package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error, such as an integrity check that failed (31).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(returnCode, null);
    }

    public KrbApErrException(int returnCode, String key, Object[] arguments) {
        super(returnCode, PropertyResource.getGeneralInstance().getFormattedString(key, arguments));
    }
}
