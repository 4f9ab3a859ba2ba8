/*
 * Copies a Kerberos login module's results into its JAAS subject. The principal joins the
 * subject's principals, and the ticket, keys and key table join its private credentials. Every
 * value is read through the module's static accessors, and run is meant to be called as a
 * privileged action.
 */
package com.ibm.security.auth.module;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

/**
 * Puts the principal, ticket, keys and key table of a login module into its subject.
 */
final class CommitAction implements PrivilegedExceptionAction<Object> {

    private final Krb5LoginModule module;

    CommitAction(Krb5LoginModule module) {
        this.module = module;
    }

    @Override
    public Object run() {
        Subject subject = Krb5LoginModule.getSubject(module);
        subject.getPrincipals().add(Krb5LoginModule.getKerberosPrincipal(module));
        KerberosTicket ticket = Krb5LoginModule.getTicket(module);
        // Null parts are skipped because the subject's sets refuse null, and adding a part that is
        // already present leaves the set unchanged.
        if (ticket != null) {
            subject.getPrivateCredentials().add(ticket);
        }
        KerberosKey[] keys = Krb5LoginModule.getKeys(module);
        if (keys != null) {
            subject.getPrivateCredentials().addAll(Arrays.asList(keys));
        }
        KeyTab keyTab = Krb5LoginModule.getKeyTab(module);
        if (keyTab != null) {
            subject.getPrivateCredentials().add(keyTab);
        }
        return null;
    }
}
