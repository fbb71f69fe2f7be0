package com.jalmenex.life.text;

import java.text.Normalizer;

/** Unicode normalization and folding of accented and special Latin letters to ASCII, for search. */
public final class CharacterFolding {

    private static final String[][] SPECIAL = {
        {"ß", "ss"}, {"ẞ", "SS"}, {"æ", "ae"}, {"Æ", "AE"}, {"œ", "oe"}, {"Œ", "OE"},
        {"ø", "o"}, {"Ø", "O"}, {"đ", "d"}, {"Đ", "D"}, {"ð", "d"}, {"Ð", "D"},
        {"ł", "l"}, {"Ł", "L"}, {"þ", "th"}, {"Þ", "TH"}, {"ı", "i"}
    };

    private CharacterFolding() {
    }

    /** Compatibility composition (NFKC): e.g. full-width letters and ligatures become plain ones. Null stays null. */
    public static String normalize(String text) {
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFKC);
    }

    /** Strips diacritics and spells out special letters, e.g. "Müller-Straße" becomes "Muller-Strasse". Null stays null. */
    public static String foldToASCII(String text) {
        if (text == null) {
            return null;
        }
        String folded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        for (String[] pair : SPECIAL) {
            folded = folded.replace(pair[0], pair[1]);
        }
        return Normalizer.normalize(folded, Normalizer.Form.NFC);
    }
}
