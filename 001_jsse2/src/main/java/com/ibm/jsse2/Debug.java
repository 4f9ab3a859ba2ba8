package com.ibm.jsse2;

/**
 * Debug output, switched on per option by the javax.net.debug setting.
 */
public final class Debug {

    private static final String setting = System.getProperty("javax.net.debug");

    private Debug() {
    }

    /**
     * Returns an instance when the debug setting is on for the option, else null.
     */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        return setting != null && setting.contains(option);
    }

    public void println(String message) {
        System.out.println(message);
    }
}
