/*
 * Wraps and unwraps invoice content keys for the logged-in participant. decryptKey reads the
 * current user's copies, preferring the AES one, and returns null when neither exists. encryptKey
 * writes the creator copies from the login state's keys and picks the owner copies depending on
 * whether another participant is given. The patient pseudonym is ignored, and the payload is
 * stored without an encoding tag.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.invoice.dto.AbstractInvoiceEncrypted;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InvoiceKeyHandler extends KeyHandler<AbstractInvoiceEncrypted> {

    public InvoiceKeyHandler(@Nonnull Shell shell) {
        super(shell);
    }

    @Nullable
    @Override
    public byte[] decryptKey(@Nonnull AbstractInvoiceEncrypted encrypted) {
        final byte[] key;
        final boolean symmetric;
        if (encrypted.getCurrentUserSymmetricKey() != null) {
            key = encrypted.getCurrentUserSymmetricKey();
            symmetric = true;
        } else {
            key = encrypted.getCurrentUserKey();
            symmetric = false;
        }
        // When the current user holds no key, this yields null rather than an exception, so
        // callers must handle a null key.
        if (key == null) {
            return null;
        }
        try {
            return decrypt(key, symmetric);
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
    }

    @Override
    public void encryptKey(@Nonnull AbstractInvoiceEncrypted encrypted, @Nonnull byte[] key, @Nullable final Participant other) {
        try {
            final byte[] asymmetricEncryptedKey = crypt.eciesEncrypt(getPublicRC(), key);
            // Without an AES key in the login state, the symmetric copies are cleared, so that no
            // copy of an earlier key is left to be preferred by decryptKey.
            byte[] symmetricEncryptedKey = null;
            if (getPrivateSymRC() != null) {
                symmetricEncryptedKey = crypt.aesEncrypt(getPrivateSymRC(), key);
            }
            encrypted.setSymmetricKeyCreator(symmetricEncryptedKey);
            encrypted.setKeyCreator(asymmetricEncryptedKey);
            // if another participant owns the invoice:
            // assign the key encrypted for that participant.
            if((other != null) && !other.getId().equals(getLoginState().getParticipantId())){
                encrypted.setKeyOwner(encryptForParticipant(other, key));
                encrypted.setSymmetricKeyOwner(null);
            }
            // default case : reassign the creator's key
            else {
                encrypted.setKeyOwner(asymmetricEncryptedKey);
                encrypted.setSymmetricKeyOwner(symmetricEncryptedKey);
            }
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
    }

    @Override
    public byte[] getPayload(@Nonnull AbstractInvoiceEncrypted encrypted) {
        return encrypted.getPayload();
    }

    /**
     * The pseudonym is dropped, and nothing on the entity changes.
     */
    @Override
    public void setPatientPseudonym(@Nonnull AbstractInvoiceEncrypted encrypted, @Nullable byte[] patientPseudonym) {
    }

    @Override
    public void setPayload(@Nonnull AbstractInvoiceEncrypted encrypted, @Nonnull byte[] payload) {
        // Unlike InstitutionKeyHandler, no payload encoding is set here.
        encrypted.setPayload(payload);
    }
}
