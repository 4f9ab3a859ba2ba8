package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * A numbered identifier with a name. Known identifiers are kept in a registry;
 * unknown ones get a generated name.
 */
final class ProtocolEnum {

    final int id;

    final String name;

    private static final java.lang.String UNKNOWN_PREFIX = xorToString(toCharArrayXor(""));

    static List<ProtocolEnum> registry =
        new ArrayList<ProtocolEnum>(9);

    /* Static instances */

    static final ProtocolEnum ENTRY_0     = register(0, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_1     = register(1, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_2     = register(2, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_3     = register(3, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_4     = register(4, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_5     = register(5, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_6     = register(6, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_9 =
        register(9, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_10 =
        register(10, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_11 =
        register(11, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_12 =
        register(12, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_13 =
        register(13, xorToString(toCharArrayXor("")));

    static final ProtocolEnum ENTRY_RENEGOTIATION =
        register(65281, xorToString(toCharArrayXor("")));

    private ProtocolEnum(int id, java.lang.String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    static ProtocolEnum lookup(int id) {
        for (ProtocolEnum ae : registry) {
            if (ae.id == id) {
                return ae;
            }
        }
        return new ProtocolEnum(id, UNKNOWN_PREFIX + id);
    }

    private static ProtocolEnum register(int id, java.lang.String name) {
        ProtocolEnum ae = new ProtocolEnum(id, name);
        registry.add(ae);
        return ae;
    }

    // Decoding of the obfuscated string constants
    private static char[] toCharArrayXor(final java.lang.String s) {
        final char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        } else if (chars.length == 0) {
            return chars;
        } else {
            chars[0] ^= (char)106;
            return chars;
        }
    }

    private static java.lang.String xorToString(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= (char)((index % 5 == 0) ? 95
                : ((index % 5 == 1) ? 94
                : ((index % 5 == 2) ? 76
                : ((index % 5 == 3) ? 78
                : 106))));
        }
        return new java.lang.String(chars).intern();
    }
}
