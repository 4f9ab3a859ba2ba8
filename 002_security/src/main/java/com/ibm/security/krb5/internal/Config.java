package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * The Kerberos configuration; the JDK's Kerberos classes read it.
 */
public class Config {

    private final sun.security.krb5.Config config;

    private Config(sun.security.krb5.Config config) {
        this.config = config;
    }

    public static Config getInstance() throws KrbException {
        try {
            return new Config(sun.security.krb5.Config.getInstance());
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * Reads the configuration again.
     */
    public static void refresh() throws KrbException {
        try {
            sun.security.krb5.Config.refresh();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * Returns the value of the named setting in the section, or null.
     */
    public String getDefault(String name, String section) {
        return config.get(section, name);
    }

    public String getDefaultRealm() throws KrbException {
        try {
            return config.getDefaultRealm();
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }

    /**
     * Returns the encryption types of the named setting, or of the default setting.
     */
    public int[] defaultEtype(String name) throws KrbException {
        try {
            return config.defaultEtype(name);
        } catch (sun.security.krb5.KrbException e) {
            throw new KrbException(e);
        }
    }
}
