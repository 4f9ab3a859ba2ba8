/*
 * Builds exception messages from message keys and throws the exceptions. Every public method
 * formats its key through the general PropertyResource instance and throws at once, so none of
 * them returns normally. The overloads without an arguments array pass null on to the full form.
 */
package com.ibm.security.jgss.i18n;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose message is the text of a message key, formatted with its arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    /**
     * The key serves as the MessageFormat pattern. For example, the key no realm {0} with the
     * arguments {"X"} gives no realm X, and with null arguments a placeholder such as {0} stays as
     * written.
     */
    private static String message(String key, Object[] arguments) {
        return PropertyResource.getGeneralInstance().getFormattedString(key, arguments);
    }

    /**
     * The GSS major and minor codes go to GSSException unchanged.
     */
    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] arguments)
            throws GSSException {
        throw new GSSException(major, minor, message(key, arguments));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] arguments) {
        throw new IllegalArgumentException(message(key, arguments));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    public static void throwLoginException(String key) throws LoginException {
        throwLoginException(key, null);
    }

    public static void throwLoginException(String key, Object[] arguments) throws LoginException {
        throw new LoginException(message(key, arguments));
    }

    public static void throwFailedLoginException(String key) throws FailedLoginException {
        throwFailedLoginException(key, null);
    }

    public static void throwFailedLoginException(String key, Object[] arguments) throws FailedLoginException {
        throw new FailedLoginException(message(key, arguments));
    }
}
