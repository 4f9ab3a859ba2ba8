package com.ibm.security.jgss;

import java.util.BitSet;

import com.ibm.security.krb5.Krb5Debug;

/**
 * The debug output of the GSS mechanisms: the Kerberos debug output.
 */
public class Debug extends Krb5Debug {

    public Debug() {
    }

    /**
     * Creates the debug output and sets the given debug types.
     */
    public Debug(BitSet types) {
        for (int type = types.nextSetBit(0); type >= 0; type = types.nextSetBit(type + 1)) {
            set(type);
        }
    }
}
