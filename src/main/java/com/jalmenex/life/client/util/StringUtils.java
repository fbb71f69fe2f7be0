package com.jalmenex.life.client.util;

import java.util.Locale;

/** Null-safe string checks. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Lower-cases each word and spells out German special characters (ä -> ae, ö -> oe, ü -> ue,
     * ß -> ss), so that spellings with and without them compare equal. Null words stay null.
     */
    public static String[] replaceSpecialChar(String... words) {
        if (words == null) {
            return new String[0];
        }
        String[] result = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            result[i] = w == null ? null : w.toLowerCase(Locale.ROOT)
                    .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        }
        return result;
    }
}
