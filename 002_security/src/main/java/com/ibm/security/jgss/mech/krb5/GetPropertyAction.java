/*
 * Reads one system property as a privileged action; the property key is decoded once at class load
 * and shared by all instances.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class GetPropertyAction implements PrivilegedAction
{

    public Object run()
    {
        // Returns null when the property is not set.
        return System.getProperty(propertyName);
    }

    private static String propertyName = decodeString("".toCharArray());

    /**
     * Reverses the XOR encoding
     */
    private static String decodeString(char[] ac)
    {
        for (int k = 0; k < ac.length; k++)
        {
            ac[k] ^= ((k % 5) == 0) ? 72 : ((k % 5) == 1) ? 1 : ((k % 5) == 2) ? 83
                    : ((k % 5) == 3) ? 81 : 106;
        }
        return new String(ac).intern();
    }
}
