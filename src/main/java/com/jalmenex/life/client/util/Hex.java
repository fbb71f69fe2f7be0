/*
 * Turns bytes into a lower-case hex string of two characters per byte and turns such a string back
 * into bytes, mapping null to null in both directions.
 */
package com.jalmenex.life.client.util;

/** Lower-case hexadecimal encoding of bytes. */
public final class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    public static String encodeHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps only the high nibble. For
            // example, byte 0xAB (-85) gives (-85 >> 4) & 0xf = 10, which is written as 'a'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
        return new String(out);
    }

    /** Decodes hex digits of either case; an odd length or a non-hex character throws IllegalArgumentException. */
    public static byte[] decodeHexString(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit, and the check
            // below turns that into the exception.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Illegal hex digit at " + 2 * i);
            }
            // For example, "3F" gives hi 3 and lo 15, so (3 << 4) | 15 = 63.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
