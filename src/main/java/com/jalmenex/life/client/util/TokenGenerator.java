package com.jalmenex.life.client.util;

import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.nio.charset.Charset;

public class TokenGenerator {

    /**
     * 32 symbols without I, O, 0 and 1. 256 is a multiple of 32, so every symbol is equally likely
     * from uniform bytes.
     */
    private static final String TOKEN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final CryptoEngine CRYPTO_ENGINE = CryptoEngine.getSoftwareCrypt();
    private static final int CHECKSUM_LENGTH = 4;

    /**
     * Generates the checksum for the given string and uses the magic to map the digest to the allowed character set.
     *
     * @param data    some data
     * @param builder a builder to append the result to
     */
    public static void appendFirstFourSha256Bytes(String data, StringBuilder builder) {
        // UTF-8 is fixed so the checksum is the same on every platform.
        byte[] bytes = CRYPTO_ENGINE.sha256(data.getBytes(Charset.forName("UTF-8")));

        builder.append(toChar(bytes[0]));
        builder.append(toChar(bytes[1]));
        builder.append(toChar(bytes[2]));
        builder.append(toChar(bytes[3]));
    }

    private static char toChar(byte b) {
        // +128 shifts a signed byte into 0..255; -128 maps to 'A' and 127 maps to 255 % 32 = 31,
        // which is '9'.
        return TOKEN_CHARS.charAt((b + 128) % 32);
    }

    /**
     * Generates a token of dash-separated random blocks followed by a checksum.
     *
     * @param blocks       number of blocks (without checkup block)
     * @param blocklength  length of the blocks
     * @return             a token
     */
    public static String generate(int blocks, int blocklength) {
        if (blocklength < CHECKSUM_LENGTH)
            throw new BadArgumentException("Blocklength '< " + CHECKSUM_LENGTH + "' not supported.");
        // At least one random character must precede the checksum.
        if (blocks * blocklength <= CHECKSUM_LENGTH)
            throw new BadArgumentException("Blocks count must be higher for the given blocklength.");

        // exclude the checksum characters
        byte[] value = CRYPTO_ENGINE.random(blocks * blocklength - CHECKSUM_LENGTH);
        StringBuilder builder = new StringBuilder(29);

        for (int i = 0; i < value.length; i++) {
            byte b = value[i];
            if (i != 0 && i % blocklength == 0) {
                builder.append('-');
            }
            char c = toChar(b);
            builder.append(c);
        }
        // The remainder is zero only when blocklength is 4. In that case the checksum forms its
        // own block, e.g. XXXX-XXXX-XXXX-XXXX-CCCC for 5×4. Otherwise it completes the last block,
        // e.g. 2×5 gives XXXXX-XCCCC.
        if ((blocks * blocklength - CHECKSUM_LENGTH) % blocklength == 0) {
            builder.append('-');
        }

        // The checksum covers the dashes as well as the random characters.
        appendFirstFourSha256Bytes(builder.toString(), builder);
        return builder.toString();
    }
}
