/*
 * Undoes a Kerberos login module's commit on its JAAS subject by reading the principal, ticket,
 * keys and key table through the module's static accessors and removing them. A read-only subject
 * is left untouched and yields false. Otherwise the removals run and the result is true.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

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
        // This check comes first so that nothing is removed from a subject that cannot change.
        if (subject.isReadOnly()) {
            return Boolean.FALSE;
        }
        KerberosPrincipal principal = Krb5LoginModule.getKerberosPrincipal(module);
        if (principal != null) {
            subject.getPrincipals().remove(principal);
        }
        // The credentials are gathered into one list so that a single removeAll takes all of them,
        // each matched by equals.
        List<Object> credentials = new ArrayList<Object>();
        credentials.add(Krb5LoginModule.getTicket(module));
        credentials.add(Krb5LoginModule.getKeyTab(module));
        KerberosKey[] keys = Krb5LoginModule.getKeys(module);
        if (keys != null) {
            credentials.addAll(Arrays.asList(keys));
        }
        // the subject's sets refuse null
        credentials.removeAll(Collections.singleton(null));
        subject.getPrivateCredentials().removeAll(credentials);
        return Boolean.TRUE;
    }
}
