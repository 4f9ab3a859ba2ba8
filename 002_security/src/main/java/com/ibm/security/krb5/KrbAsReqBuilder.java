package com.ibm.security.krb5;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * Asks a KDC for the initial ticket of a principal, with its password or key table; the JDK's
 * Kerberos classes talk to the KDC.
 */
public final class KrbAsReqBuilder {

    private final sun.security.krb5.KrbAsReqBuilder builder;

    public KrbAsReqBuilder(PrincipalName client, char[] password) throws KrbException {
        try {
            builder = new sun.security.krb5.KrbAsReqBuilder(client.toJdk(), password);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    public KrbAsReqBuilder(PrincipalName client, KeyTab keyTab) throws KrbException {
        try {
            builder = new sun.security.krb5.KrbAsReqBuilder(client.toJdk(), keyTab);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    public void setOptions(KDCOptions options) {
        builder.setOptions(options.options);
    }

    public void setTarget(PrincipalName target) {
        builder.setTarget(target.toJdk());
    }

    /**
     * Sends the request and reads the reply.
     */
    public KrbAsReqBuilder action() throws KrbException, IOException {
        try {
            builder.action();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
        return this;
    }

    public Credentials getCreds() {
        return new Credentials(builder.getCreds());
    }

    public void destroy() {
        builder.destroy();
    }
}
