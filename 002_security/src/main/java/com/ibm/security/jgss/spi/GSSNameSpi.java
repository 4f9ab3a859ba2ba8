package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as a GSS mechanism represents it.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi name) throws GSSException;

    byte[] export() throws GSSException;

    Oid getMechanism();

    Oid getStringNameType();

    boolean isAnonymousName();
}
