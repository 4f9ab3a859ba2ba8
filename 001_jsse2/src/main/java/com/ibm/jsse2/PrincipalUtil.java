package com.ibm.jsse2;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import sun.security.util.DerValue;
import sun.security.x509.X500Name;

public final class PrincipalUtil {

    private PrincipalUtil() {
    }

    /**
     * Returns the name of the principal: the most specific common name of an X.500 principal
     * that has one, else the principal's name.
     */
    public static String name(Principal principal) {
        if (principal instanceof X500Principal) {
            try {
                DerValue commonName = new X500Name(((X500Principal) principal).getEncoded())
                        .findMostSpecificAttribute(X500Name.commonName_oid);
                if (commonName != null) {
                    return commonName.getAsString();
                }
            } catch (IOException e) {
                // not a readable name: fall back to the principal's name
            }
        }
        return principal.getName();
    }
}
