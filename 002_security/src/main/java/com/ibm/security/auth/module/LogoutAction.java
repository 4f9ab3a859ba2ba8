package com.ibm.security.auth.module;

import java.security.PrivilegedAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * Takes the principal, ticket, keys and key table of a login module out of its subject;
 * answers false when the subject is read-only.
 */
final class LogoutAction implements PrivilegedAction<Boolean> {

    private final Krb5LoginModule module;

    LogoutAction(Krb5LoginModule module) {
        this.module = module;
    }

    @Override
    public Boolean run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        if (subject.isReadOnly()) {
            return Boolean.FALSE;
        }
        subject.getPrincipals().remove(Krb5LoginModule.getKerberosPrincipal(module));
        subject.getPrivateCredentials().remove(Krb5LoginModule.getTicket(module));
        KerberosKey[] keys = Krb5LoginModule.getKeys(module);
        if (keys != null) {
            subject.getPrivateCredentials().removeAll(Arrays.asList(keys));
        }
        subject.getPrivateCredentials().remove(Krb5LoginModule.getKeyTab(module));
        return Boolean.TRUE;
    }
}
