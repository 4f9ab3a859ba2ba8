/*
 * Wraps a JDK Kerberos principal name and passes parsing, realm lookup, salt and equality on to
 * it. The JDK's realm failures become this package's RealmException, with the JDK exception kept
 * as the cause. The wrapped name is replaced only by setRealm, so a name handed out by toJdk
 * before that call keeps the old realm.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos principal name; the JDK's Kerberos classes parse it and find its realm.
 */
public class PrincipalName {

    private sun.security.krb5.PrincipalName name;

    public PrincipalName(String name) throws RealmException {
        try {
            this.name = new sun.security.krb5.PrincipalName(name);
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e);
        }
    }

    public PrincipalName(String name, int nameType) throws RealmException {
        try {
            this.name = new sun.security.krb5.PrincipalName(name, nameType);
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e);
        }
    }

    /**
     * Takes the JDK name as it is, without parsing it. Credentials uses this constructor for the
     * client and server of a ticket.
     */
    PrincipalName(sun.security.krb5.PrincipalName name) {
        this.name = name;
    }

    /**
     * Returns the name as the JDK's Kerberos classes take it.
     */
    public sun.security.krb5.PrincipalName toJdk() {
        return name;
    }

    public int getNameType() {
        return name.getNameType();
    }

    public String getRealmString() {
        return name.getRealmString();
    }

    public void setRealm(String realm) throws RealmException {
        try {
            // The name is rebuilt from the current name type and name strings with the new realm,
            // which also changes what equals and hashCode compare.
            name = new sun.security.krb5.PrincipalName(name.getNameType(), name.getNameStrings(),
                    new sun.security.krb5.Realm(realm));
        } catch (sun.security.krb5.RealmException e) {
            throw new RealmException(e);
        }
    }

    /**
     * Returns the default salt of the principal's keys.
     */
    public String getSalt() {
        return name.getSalt();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrincipalName && name.equals(((PrincipalName) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
