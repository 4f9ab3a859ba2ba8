/*
 * Maps numeric hello extension identifiers to ProtocolEnum values. Class initialisation builds one
 * instance per known identifier through register, which also appends it to the shared registry
 * list, and lookup later scans that list by id. An id missing from the list yields a fresh
 * instance named UNKNOWN_PREFIX followed by the decimal id. That instance is not added to the
 * registry, so two lookups of the same unknown id return distinct objects.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

/**
 * A TLS hello extension type: a numbered identifier with a name. Known identifiers
 * are kept in a registry; unknown ones get a generated name.
 */
final class ProtocolEnum {

    final int id;

    final String name;

    private static final String UNKNOWN_PREFIX = xorToString(toCharArrayXor(""));

    /**
     * Must be declared above the constants, because static initialisers run in textual order and
     * each register call below adds to this list; declared later, it would still be null at that
     * point. The capacity is only a hint, since thirteen entries are registered.
     */
    static List<ProtocolEnum> registry =
        new ArrayList<ProtocolEnum>(9);

    /* Static instances */

    static final ProtocolEnum EXT_SERVER_NAME     = register(0, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_MAX_FRAGMENT_LENGTH     = register(1, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_CLIENT_CERTIFICATE_URL     = register(2, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_TRUSTED_CA_KEYS     = register(3, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_TRUNCATED_HMAC     = register(4, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_STATUS_REQUEST     = register(5, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_USER_MAPPING     = register(6, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_CERT_TYPE =
        register(9, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_ELLIPTIC_CURVES =
        register(10, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_EC_POINT_FORMATS =
        register(11, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_SRP =
        register(12, xorToString(toCharArrayXor("")));

    static final ProtocolEnum EXT_SIGNATURE_ALGORITHMS =
        register(13, xorToString(toCharArrayXor("")));

    /**
     * Ids need not be contiguous (65281 is 0xFF01), which is why lookup searches by id rather than
     * indexing the list.
     */
    static final ProtocolEnum EXT_RENEGOTIATION_INFO =
        register(65281, xorToString(toCharArrayXor("")));

    private ProtocolEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Linear search in registration order, where the first matching id wins: lookup(13) returns
     * EXT_SIGNATURE_ALGORITHMS, while lookup(7) matches nothing and builds a new entry named
     * UNKNOWN_PREFIX + 7.
     */
    static ProtocolEnum lookup(int id) {
        for (ProtocolEnum entry : registry) {
            if (entry.id == id) {
                return entry;
            }
        }
        return new ProtocolEnum(id, UNKNOWN_PREFIX + id);
    }

    private static ProtocolEnum register(int id, String name) {
        ProtocolEnum entry = new ProtocolEnum(id, name);
        registry.add(entry);
        return entry;
    }

    // Decoding of the obfuscated string constants
    private static char[] toCharArrayXor(final String s) {
        final char[] chars = s.toCharArray();
        // Only a one-character string is altered, by XORing its single char with a fixed constant;
        // empty and longer strings pass through unchanged for xorToString to handle.
        if (chars.length >= 2) {
            return chars;
        } else if (chars.length == 0) {
            return chars;
        } else {
            chars[0] ^= (char)106;
            return chars;
        }
    }

    private static String xorToString(final char[] chars) {
        // Each char is XORed in place with a key chosen by its index modulo 5, so the key pattern
        // repeats every five characters; the result is interned so equal names share one String
        // instance.
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= (char)((index % 5 == 0) ? 95
                : ((index % 5 == 1) ? 94
                : ((index % 5 == 2) ? 76
                : ((index % 5 == 3) ? 78
                : 106))));
        }
        return new String(chars).intern();
    }
}
