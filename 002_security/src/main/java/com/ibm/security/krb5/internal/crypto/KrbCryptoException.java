package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * A failure of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    /**
     * @param text the message, given as text when literal, else as a message key
     */
    public KrbCryptoException(String text, boolean literal) {
        super(literal ? text : PropertyResource.getGeneralInstance().getString(text));
    }

    public KrbCryptoException(String key, Object[] arguments) {
        super(PropertyResource.getGeneralInstance().getFormattedString(key, arguments));
    }
}
