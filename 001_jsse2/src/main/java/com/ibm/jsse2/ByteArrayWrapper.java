package com.ibm.jsse2;

import java.security.SecureRandom;

final class ByteArrayWrapper
{
    /**
     * Construct the wrapper. If doFill is true, then take the bytes
     * of a new HandshakeRandom built from the given SecureRandom.
     */
    ByteArrayWrapper(boolean doFill, SecureRandom base) {
        if (doFill) {
            bytes = new HandshakeRandom(base).bytes;
        } else {
            bytes = new byte[0];
        }
    }

    /**
     * Construct the wrapper around the given bytes.
     */
    ByteArrayWrapper(byte[] b) {
        bytes = b;
    }

    /**
     * Return the length.
     */
    int getLength() {
        return bytes.length;
    }

    /**
     * Return a clone of the bytes.
     */
    byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Return a String representation.
     */
    public String toString() {

        int    len = bytes.length;
        StringBuffer ret = new StringBuffer(10 + (len * 2));

        /* no synchronization */
        ret.append("{");
        for (int i = 0; i < len; i++) {
            ret.append(0xFF & bytes[i]);
            if (i != len - 1) {
                ret.append(separator);
            }
        }
        ret.append("}");
        return ret.toString();
    }

    /**
     * Return the hash code, which is just the sum of the bytes.
     */
    public int hashCode() {
        int ret = 0;
        for (int i = 0; i < bytes.length; i++) {
            ret += bytes[i];
        }
        return ret;
    }

    /**
     * Two ByteArrayWrappers are equal iff their byte arrays are equivalent,
     * in size and value.
     */
    public boolean equals(Object o) {

        if (!(o instanceof ByteArrayWrapper)) {
            return false;        // invalid object
        }

        byte[]  ob = ((ByteArrayWrapper)o).getBytes();
        if (ob.length != bytes.length) {
            return false;        // length mismatch
        }
        for (int i = 0; i < bytes.length; i++) {
            if (ob[i] != bytes[i]) {
                return false;    // byte mismatch
            }
        }
        return true;             // perfect match
    }

    /**
     * Our representation, a byte array.
     */
    private byte    bytes[];

    /**
     * Used by toString.
     */
    @SuppressWarnings("hiding")
    private static final String separator;

    // The separator is masked with a five value repeating XOR key.
    static {
        char[] cs = "".toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 102;
                break;
            case 1:
                mask = 9;
                break;
            case 2:
                mask = 98;
                break;
            case 3:
                mask = 97;
                break;
            default:
                mask = 113;
                break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        separator = new String(cs).intern();
    }
}
