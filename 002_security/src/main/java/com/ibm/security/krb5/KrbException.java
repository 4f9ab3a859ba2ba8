package com.ibm.security.krb5;

/**
 * A Kerberos failure, with its Kerberos return code.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(String message) {
        this(0, message);
    }

    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /**
     * The failure of the JDK's Kerberos classes, which do the protocol work.
     */
    public KrbException(sun.security.krb5.KrbException cause) {
        this(cause.returnCode(), cause.getMessage());
        initCause(cause);
    }

    public int returnCode() {
        return returnCode;
    }
}
