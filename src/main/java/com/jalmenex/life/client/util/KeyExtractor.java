package com.jalmenex.life.client.util;

import com.jalmenex.life.common.dto.KeyContainer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for key extractor classes.
 *
 */
public abstract class KeyExtractor
{
    /**
     * Subclasses decide whether a null document id is accepted; InvoiceKeyExtractor rejects it.
     */
    protected KeyExtractor()
    {
    }

    /**
     * Converts an encrypted object into a key object. This is done by
     * querying the necessary dependent entities.
     *
     * @param objectType
     *            the object type
     * @param objectId
     *            the object ID
     * @param documentFileObjectIdOrNull
     *            the ID of the file document, or {@code null} if objectId already identifies a
     *            file (non-collection).
     * @return the complete Key object
     */
    public abstract KeyContainer fillKeyContainer(@Nonnull String objectType, @Nonnull String objectId, @Nullable String documentFileObjectIdOrNull);
}
