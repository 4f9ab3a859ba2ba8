package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

/**
 * The message texts. No texts are shipped: a message is its key, formatted with its arguments.
 */
public final class PropertyResource {

    private static final PropertyResource GENERAL = new PropertyResource();

    private PropertyResource() {
    }

    public static PropertyResource getGeneralInstance() {
        return GENERAL;
    }

    public String getString(String key) {
        return key;
    }

    public String getFormattedString(String key, Object[] arguments) {
        return MessageFormat.format(key, arguments);
    }
}
