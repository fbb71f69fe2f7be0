package com.jalmenex.life.client.util;

import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.common.dto.AttachmentFileEncrypted;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class AttachmentUtils {

    /**
     * One engine shared by all calls.
     */
    private static final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

    /**
     * Extracts all {@link AttachmentFile} objects from the provided {@code files}
     * into new {@link AttachmentFileEncrypted} object for later upload into S3.
     * <p/>
     * The attachments {@code content} will be nulled because it is intended to upload them
     * into S3 instead of within the database.
     *
     * @param files A non-null collection of {@link AttachmentFile} objects.
     * @return A list of {@link AttachmentFileEncrypted} objects, one for each provided {@link AttachmentFile}.
     */
    public static List<AttachmentFileEncrypted> extractAttachments(@Nonnull final Collection<AttachmentFile> files) {

        List<AttachmentFileEncrypted> s3Attachments = new ArrayList<>();

        // Each file is changed in place: size set, a fresh random internal ID, content cleared.
        // Null or empty content throws BadArgumentException after earlier files in the collection
        // were already changed.
        for (AttachmentFile attachmentFile : files) {

            byte[] content = attachmentFile.getContent();
            if (content != null && content.length != 0) {
                attachmentFile.setContentSize(content.length);
                attachmentFile.setInternalId(UUID.randomUUID().toString());

                AttachmentFileEncrypted dialogAttachment = new AttachmentFileEncrypted();
                dialogAttachment.setContent(content);
                // The internal ID is the only link between the file and its entry in the returned
                // list.
                dialogAttachment.setAttachmentId(attachmentFile.getInternalId());
                s3Attachments.add(dialogAttachment);
                attachmentFile.setContent(null);
            } else {
                throw new BadArgumentException("Missing content for attachment file");
            }
        }

        return s3Attachments;
    }

    /**
     * Encrypts the given {@code content} into a new byte array.
     *
     * @param encryptionKey A non-null key with which {@code content} will be encrypted.
     * @param content       A non-null byte array representing the content to be encrypted.
     * @return A newly allocated byte array holding the encrypted {@code content}.
     */
    public static byte[] encryptContent(final byte[] encryptionKey, final byte[] content) {
        try {
            // The content goes in as the single element of the array of parts.
            return crypt.aesEncrypt(encryptionKey, new byte[][]{content});
        } catch (GeneralSecurityException e) {
            // Only the message of the security exception is carried over.
            throw new NotAuthorizedException(e.getMessage());
        }
    }

}
