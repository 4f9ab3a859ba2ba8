package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold operation of RFC 3961: the input is repeated, each repetition rotated right by
 * 13 bits more than the one before, up to the least common multiple of the input and output
 * lengths, and the output-sized blocks of the result are added with end-around carry.
 */
public final class NFold {

    private final byte[] input;

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    /**
     * Returns the input folded to the given number of bytes.
     */
    public byte[] fold(int size) {
        int inBytes = input.length;
        int inBits = inBytes * 8;
        int lcm = inBytes == 0 ? 0 : size / gcd(size, inBytes) * inBytes;
        int[] sum = new int[size];
        for (int i = 0; i < lcm; i++) {
            // byte i of the repeated input, whose repetition i / inBytes is rotated right by 13 bits each
            int rotation = 13 * (i / inBytes) % inBits;
            int bit = ((i % inBytes) * 8 - rotation + inBits) % inBits;
            int value = 0;
            for (int b = 0; b < 8; b++) {
                int index = (bit + b) % inBits;
                value = (value << 1) | ((input[index / 8] >>> (7 - index % 8)) & 1);
            }
            sum[i % size] += value;
        }
        // the carry out of the leftmost byte goes around into the rightmost one
        int carry = 0;
        do {
            for (int i = size - 1; i >= 0; i--) {
                carry += sum[i];
                sum[i] = carry & 0xff;
                carry >>>= 8;
            }
        } while (carry != 0);
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
