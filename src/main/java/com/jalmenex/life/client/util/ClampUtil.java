/*
 * Snaps non-negative positions to multiples of a 16-byte block, down with lowerBound and strictly
 * up with upperBound, and rejects negative input.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.common.exceptions.BadArgumentException;

/**
 * Rounds positions to block boundaries.
 *
 */
public class ClampUtil {

    /**
     * Size of the payload header.
     */
    public static final int HEADER = 4;

    private static final int BITS = 4;

    public static final int BLOCK_SIZE = 1 << BITS;

    private ClampUtil() {
    }

    public static int lowerBound(int end) {
        if (end < 0) {
            throw new BadArgumentException("Only non-negative positions are allowed");
        }

        // Clearing the low four bits rounds down: 37 & ~15 gives 32, and 32 stays 32.
        return end & ~(BLOCK_SIZE-1);
    }

    public static int upperBound(int start) {
        if (start < 0) {
            throw new BadArgumentException("Only non-negative positions are allowed");
        }

        // Always moves past start: 37 gives 48, and an exact 32 also gives 48; a start within 16
        // of Integer.MAX_VALUE overflows to a negative number, which lowerBound rejects.
        return lowerBound(start + BLOCK_SIZE);
    }
}
