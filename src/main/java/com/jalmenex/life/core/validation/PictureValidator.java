package com.jalmenex.life.core.validation;

import com.jalmenex.life.common.exceptions.BadArgumentException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.annotation.Nonnull;

public abstract class PictureValidator {

    /**
     * Maximum picture size.
     */
    private static final int MAX_PICTURE_SIZE_IN_BYTES = 20 * 1024 * 1024; // 20MB

    static boolean isNotEmpty(@Nonnull final byte[] picture) {
        if (picture == null) {
            throw new BadArgumentException("Picture should not be null.");
        }

        if (picture.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Validate the mime type of the given picture.
     *
     * @param picture to check
     * @return Returns true if this picture mime type is valid, otherwise, false.
     */
    public static boolean isMimeTypeValid(@Nonnull final byte[] picture) {
        if (picture == null) {
            throw new BadArgumentException("Picture should not be null.");
        }
        final String pictureByteArrayMimeType = extractMimeType(picture);

        return LifeMimeType.contains(pictureByteArrayMimeType);
    }

    public static boolean isSizeValid(@Nonnull final byte[] picture) {
        if (picture == null) {
            throw new BadArgumentException("Picture should not be null.");
        }
        return picture.length <= MAX_PICTURE_SIZE_IN_BYTES;
    }

    public static boolean isValid(@Nonnull final byte[] picture) {
        if (picture == null) {
            throw new BadArgumentException("Picture should not be null.");
        }

        // Short-circuits, so the empty check runs before mime detection and the size check comes
        // last.
        return isNotEmpty(picture) && isMimeTypeValid(picture) && isSizeValid(picture);
    }

    /**
     * Trys to extract the mime type from the given byte[] picture content and returns it.
     *
     * @param picture to extract mime type from
     * @return the mime type or the empty string if the type cannot be determined or the extraction fails.
     */
    protected static String extractMimeType(@Nonnull final byte[] picture) {
        // The stream is read from memory and is not closed. guessContentTypeFromStream needs a
        // stream that supports mark and reset.
        final InputStream is = new BufferedInputStream(new ByteArrayInputStream(picture));
        String mimeType = "";
        try {
            // Returns null when the leading bytes match no known type. That becomes "", which
            // LifeMimeType never contains.
            mimeType = URLConnection.guessContentTypeFromStream(is);
            return mimeType != null ? mimeType : "";
        } catch (final IOException ioe) {
        }
        return "";
    }
}
