/*
 * Lists the picture content types that the validators accept.
 */
package com.jalmenex.life.core.validation;

enum LifeMimeType {
    PNG("image/png"),
    JPEG("image/jpeg"),
    JPG("image/jpg"),
    TIFF("image/tiff");

    private final String contentType;

    LifeMimeType(final String contentType) {
        this.contentType = contentType;
    }

    public static boolean contains(final String mimeType) {
        for (final LifeMimeType lifeMimeType : values()) {
            // The input is lower-cased before an exact match, so "IMAGE/PNG" matches, while a null
            // input throws.
            if (lifeMimeType.contentType.equals(mimeType.toLowerCase())) {
                return true;
            }
        }

        return false;
    }
}
