// Stand-in for the outside Base32 utility: base32 with a caller-given alphabet, no padding.
package org.bitpedia.util;

public final class Base32 {

    private Base32() {
    }

    /** Groups the bits in fives, most significant first; the last group is zero-filled. */
    public static String encode(byte[] data, String alphabet) {
        if (alphabet.length() != 32) {
            throw new IllegalArgumentException("Alphabet must have 32 symbols");
        }
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(alphabet.charAt((buffer >> bits) & 31));
            }
        }
        if (bits > 0) {
            sb.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }
}
