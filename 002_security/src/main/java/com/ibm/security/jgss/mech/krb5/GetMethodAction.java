/*
 * Looks up one public no-argument method on a given class as a privileged action; the method name
 * is decoded once at class load and shared by all instances.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetMethodAction implements PrivilegedExceptionAction
{
    final Class clazz;

    GetMethodAction(Class clazz)
    {
        this.clazz = clazz;
    }

    public Object run() throws NoSuchMethodException
    {
        // Inherited public methods also match, and a missing method surfaces as
        // NoSuchMethodException.
        return clazz.getMethod(methodName);
    }

    private static String methodName = decodeString("".toCharArray());

    /**
     * Reverses the XOR encoding
     */
    private static String decodeString(char[] ac)
    {
        for (int k = 0; k < ac.length; k++)
        {
            ac[k] ^= ((k % 5) == 0) ? 28 : ((k % 5) == 1) ? 34 : ((k % 5) == 2) ? 48
                    : ((k % 5) == 3) ? 68 : 106;
        }
        return new String(ac).intern();
    }
}
