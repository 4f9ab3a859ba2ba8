/*
 * Represents SSL/TLS protocol versions as a 16-bit code, with the major version in the high byte
 * and the minor in the low byte, plus a display name. Shared instances cover the named releases,
 * and the name arrays group their names. The of method packs two bytes into a code and passes it
 * to fromCode, which returns the shared instance for SSL30 through TLS12 and otherwise a new
 * provisional one. The forName method accepts only names of those four releases and throws for
 * anything else, and versions order by code.
 */
package com.ibm.jsse2;

public final class ProtocolVersion implements Comparable<ProtocolVersion> {

    private static final String[] MESSAGES;

    static {
        // This block must fill MESSAGES before the version constants below read it, and static
        // initialisation guarantees that only because the block appears above them in the source.
        MESSAGES = new String[9];
        MESSAGES[0] = xorToString(toCharArrayXor(""));
        MESSAGES[1] = xorToString(toCharArrayXor(""));
        MESSAGES[2] = xorToString(toCharArrayXor(""));
        MESSAGES[3] = xorToString(toCharArrayXor(""));
        MESSAGES[4] = xorToString(toCharArrayXor(""));
        MESSAGES[5] = xorToString(toCharArrayXor(""));
        MESSAGES[6] = xorToString(toCharArrayXor(""));
        MESSAGES[7] = xorToString(toCharArrayXor(""));
        MESSAGES[8] = xorToString(toCharArrayXor(""));
    }

    // Mask for a 16-bit protocol version number.
    static final int MASK = 0xffff;

    static final int NO_VERSION = 0;

    static final int SSL30_ID  = 0x0300;

    static final int TLS10_ID = 0x0301;

    static final int TLS11_ID = 0x0302;

    static final int TLS12_ID = 0x0303;

    // A notional bogus protocol version.
    static final ProtocolVersion UNKNOWN = new ProtocolVersion(-1, MESSAGES[6]);

    // Version of hello for SSL v2.
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(2, MESSAGES[8]);

    static final ProtocolVersion SSL30 = new ProtocolVersion(SSL30_ID, MESSAGES[7]);

    static final ProtocolVersion TLS10 = new ProtocolVersion(TLS10_ID, MESSAGES[3]);

    static final ProtocolVersion TLS11 = new ProtocolVersion(TLS11_ID, MESSAGES[5]);

    static final ProtocolVersion TLS12 = new ProtocolVersion(TLS12_ID, MESSAGES[4]);

    /**
     * MIN_SUPPORTED and MAX_SUPPORTED span all four named releases, while the default enabled
     * range is narrower, with TLS10 at both ends.
     */
    static final ProtocolVersion MIN_SUPPORTED = SSL30;

    static final ProtocolVersion MAX_SUPPORTED = TLS12;

    static final ProtocolVersion DEFAULT_ENABLED_MIN = TLS10;

    static final ProtocolVersion DEFAULT_ENABLED_MAX = TLS10;

    static final String[] ENABLED_NAMES = new String[] {
        MESSAGES[0], xorToString(toCharArrayXor(""))
    };

    /**
     * Lists MESSAGES[0], which forName also maps to SSL30, followed by the names of TLS10, TLS11
     * and TLS12 in ascending version order.
     */
    static final String[] ALL_NAMES =
        new String[] {
            MESSAGES[0], MESSAGES[3], MESSAGES[5] , MESSAGES[4]
        };

    static final String[] SSL30_NAMES =
        new String[] { MESSAGES[7] };

    static final String[] SSL30_ALIAS_NAMES =
        new String[] { MESSAGES[7] };

    static final String[] TLS10_NAMES =
        new String[] { MESSAGES[3] };

    static final String[] TLS10_ALIAS_NAMES =
        new String[] { MESSAGES[3] };

    static final String[] TLS11_NAMES =
        new String[] { MESSAGES[5] };

    static final String[] TLS12_NAMES =
        new String[] { MESSAGES[4] };


    // Version number: major part in the high byte, minor part in the low byte
    public final int code;

    // Major and minor version parts
    public final byte major;
    public final byte minor;

    final String name;

    private ProtocolVersion(int code, String name) {
        this.code = code;
        this.name = name;
        // For UNKNOWN, code -1 shifted unsigned by 8 is 0x00FFFFFF, whose low byte gives major -1,
        // and minor is likewise -1; for TLS12, 0x0303 gives major 3 and minor 3.
        this.major = (byte) (code >>> 8);
        this.minor = (byte) (code & 0xFF);
    }

    // Converts a code into a matching named release or
    // a new provisional release.
    private static ProtocolVersion fromCode(int code) {
        // Matching is by code, so a code equal to a named release returns that shared instance;
        // SSL20_HELLO and UNKNOWN are never returned here, so code 2 yields a new provisional
        // version rather than SSL20_HELLO.
        if (code == SSL30.code) {
            return SSL30;
        }
        if (code == TLS10.code) {
            return TLS10;
        }
        if (code == TLS11.code) {
            return TLS11;
        }
        if (code == TLS12.code) {
            return TLS12;
        }
        // An unrecognised code gets a fresh, unshared instance named from MESSAGES[2] and the
        // decimal major and minor bytes; for example 0x0304 gives major 3 and minor 4.
        String name = MESSAGES[2] + ((code >>> 8) & 0xff) + "" + (code & 0xff);
        return new ProtocolVersion(code, name);
    }

    // Returns a protocol version that has the specified major
    // and minor values. Can be either a named protocol release
    // or a provisional version.
    public static ProtocolVersion of(int major, int minor) {
        // Each argument is masked to its low byte before packing, so of(3, 3) gives 0x0303 and
        // returns TLS12 itself, while of(0x103, 1) is treated as of(3, 1).
        int code = ((major & 0xFF) << 8) | (minor & 0xFF);
        return fromCode(code);
    }

    // Returns a named protocol version, given its name.
    static ProtocolVersion forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(MESSAGES[1]);
        }
        // SSL30 matches two spellings, its own name or MESSAGES[0], while every other release
        // matches only its own name.
        if (name.equals(SSL30.name) || name.equals(MESSAGES[0])) {
            return SSL30;
        }
        if (name.equals(TLS10.name)) {
            return TLS10;
        }
        if (name.equals(TLS11.name)) {
            return TLS11;
        }
        if (name.equals(TLS12.name)) {
            return TLS12;
        }
        // Any other non-null name, including those of UNKNOWN and SSL20_HELLO, is rejected with
        // the name itself as the message.
        throw new IllegalArgumentException(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(ProtocolVersion that) {
        // The sign of the code difference gives the order. Codes here lie between -1 and 0xFFFF,
        // so the subtraction cannot overflow, and UNKNOWN sorts before every other version.
        return this.code - that.code;
    }

    // Decoding of the obfuscated string constants
    private static char[] toCharArrayXor(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length >= 2) {
            return chars;
        } else if (chars.length == 0) {
            return chars;
        } else {
            // A one-character input is adjusted here before the general pass in xorToString; empty
            // and longer inputs are returned unchanged.
            chars[0] ^= '/';
            return chars;
        }
    }

    private static String xorToString(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            // XORs each char in place with a key that cycles every five indices, then interns the
            // result so repeated names share one String instance.
            chars[index] ^= (char)((index % 5 == 0) ? 84
                : ((index % 5 == 1) ? 53
                : ((index % 5 == 2) ? 22
                : ((index % 5 == 3) ? 81
                : 47))));
        }
        return new String(chars).intern();
    }
}
