/*
 * Converts UUIDs to and from 16-byte big-endian arrays and strings, mapping null to an empty array
 * or to null and back.
 */
package com.jalmenex.life.client.util;

import java.util.UUID;

/**
 * Conversions between UUIDs and their byte and string forms.
 *
 */
public class UUIDTools {

    /**
     * Writes value into b at positions pos to pos+7, most significant byte first; for
     * 0x0102030405060708 at pos 0, b[0] is 0x01 and b[7] is 0x08.
     */
    private static byte[] toBytes(long value, byte[] b, int pos) {
        long n = value;
        for (int i = pos+7; i >= pos; i--) {
            b[i] = (byte) n;
            n >>>= 8;
        }
        return b;
    }

    public static byte[] toBytes(UUID uid) {
        if (uid == null) {
            return new byte[0];
        } else {
            byte[] retval = new byte[16];
            toBytes(uid.getMostSignificantBits(), retval, 0);
            toBytes(uid.getLeastSignificantBits(), retval, 8);
            return retval;
        }
    }

    public static UUID fromBytes(byte[] data) {
        if (data == null || data.length==0) {
            return null;
        } else {
            // Only null or empty input means no UUID; any length other than 16 is rejected.
            if (data.length != 16) {
                throw new IllegalArgumentException("Invalid UUID byte representation");
            }
            long msb = 0;
            long lsb = 0;
            for (int i=0; i<8; i++) {
                // Masking with 0xff stops sign extension of negative bytes from setting the high
                // bits.
                msb = (msb << 8) | (data[i] & 0xff);
            }
            for (int i=8; i<16; i++) {
                lsb = (lsb << 8) | (data[i] & 0xff);
            }
            return new UUID(msb, lsb);
        }
    }

    public static byte[] toBytes(UUID... uids) {
        if (uids == null || uids.length==0) {
            return new byte[0];
        } else {
            byte[] retval = new byte[16*uids.length];
            for (int i=0; i<uids.length; i++) {
                UUID uid = uids[i];
                byte[] bytes = toBytes(uid);
                // Each UUID occupies the slot at i*16. A null element yields an empty array, so
                // nothing is copied and its slot keeps the zeros from allocation.
                System.arraycopy(bytes, 0, retval, i*16, bytes.length);
            }
            return retval;
        }
    }

    public static UUID fromString(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        } else {
            return UUID.fromString(value);
        }
    }

    public static String toString(UUID value) {
        if (value == null) {
            return null;
        } else {
            return value.toString();
        }
    }
}
