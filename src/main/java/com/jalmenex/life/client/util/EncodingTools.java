package com.jalmenex.life.client.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 and UTF-8 conversions. */
public final class EncodingTools {

    private EncodingTools() {
    }

    /** Standard Base64 with padding; null stays null. */
    public static String encodeBase64String(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /** Decodes standard or URL-safe Base64 (line breaks and blanks are ignored); null stays null. */
    public static byte[] decodeBase64String(String data) {
        if (data == null) {
            return null;
        }
        String s = data.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        return Base64.getDecoder().decode(s);
    }

    public static String newStringUtf8(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
