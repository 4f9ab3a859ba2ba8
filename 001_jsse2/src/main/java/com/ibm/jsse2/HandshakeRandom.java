package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * A set of 32 random bytes.
 */
final class HandshakeRandom {

    /**
     * The random as a byte array.
     */
    byte[] bytes;

    /**
     * Generate a Random with the first four bytes representing the number of
     * seconds since 1970 and the next 28 bytes coming from the specified
     * secure random algorithm.
     *
     * Times beyond the 32-bit range are clamped to Integer.MAX_VALUE.
     */
    HandshakeRandom(SecureRandom random) {
        long curTime = System.currentTimeMillis() / 1000;
        int time;
        if (curTime < Integer.MAX_VALUE) {
            time = (int)curTime;
        }
        else {
            time = Integer.MAX_VALUE;
        }

        bytes = new byte[32];
        random.nextBytes(bytes);

        bytes[0] = (byte)(time >> 24);
        bytes[1] = (byte)(time >> 16);
        bytes[2] = (byte)(time >> 8);
        bytes[3] = (byte)time;
    }

    /**
     * Read a Random from a handshake message.
     */
    HandshakeRandom(HandshakeReader m) throws IOException {
        bytes = new byte[32];
        m.read(bytes, 0, 32);
    }

    /**
     * Write a Random to a handshake message.
     */
    void writeTo(HandshakeWriter m) throws IOException {
        m.write(bytes, 0, 32);
    }

    /**
     * Print this random to a PrintStream.
     */
    void printTo(PrintStream p) {
        int time = (bytes[0] << 24)
            + ((bytes[1] & 0xff) << 16)
            + ((bytes[2] & 0xff) << 8)
            + (bytes[3] & 0xff);

        p.print(MESSAGES[2] + time + " ");
        p.print(MESSAGES[3]);
        for (int i = 4; i < 32; i++) {
            if (i != 4) {
                p.print(MESSAGES[1]);
            }
            p.print(bytes[i] & 0xff);
        }
        p.println(MESSAGES[0]);
    }

    private static final String[] MESSAGES;

    static {
        MESSAGES = new String[4];
        MESSAGES[0] = xorToString("".toCharArray());
        MESSAGES[1] = xorToString("".toCharArray());
        MESSAGES[2] = xorToString("".toCharArray());
        MESSAGES[3] = xorToString("".toCharArray());
    }

    // Decoding of the obfuscated string constants
    private static String xorToString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= (char)((index % 5 == 0) ? 39
                : ((index % 5 == 1) ? 70
                : ((index % 5 == 2) ? 87
                : ((index % 5 == 3) ? 55
                : 84))));
        }
        return new String(chars).intern();
    }
}
