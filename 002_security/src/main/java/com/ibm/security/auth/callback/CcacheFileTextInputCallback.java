package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks the user for the name of a credentials cache file.
 */
public class CcacheFileTextInputCallback extends TextInputCallback {

    private static final long serialVersionUID = 1L;

    public CcacheFileTextInputCallback(String prompt) {
        super(prompt);
    }
}
