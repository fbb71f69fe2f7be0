// Stand-in for the platform's API: appointment helper for boolean configuration values.
package com.jalmenex.life.appointment.helper;

public final class BooleanHelper {
    private BooleanHelper() {
    }

    /** "true" in any case, surrounding blanks ignored, gives true; anything else, null included, false. */
    public static boolean valueOf(String value) {
        return value != null && Boolean.parseBoolean(value.trim());
    }
}
