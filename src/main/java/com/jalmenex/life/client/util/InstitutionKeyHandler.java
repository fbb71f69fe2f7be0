/*
 * Wraps and unwraps the content key of an AbstractEncrypted entity through its institution slots,
 * using the login state's keys from KeyHandler. decryptKey takes the AES copy when present,
 * otherwise the ECIES copy, and decrypts it with the matching private key. encryptKey refills both
 * institution slots and puts an ECIES copy for the other participant in the patient slot. Payload
 * and pseudonym go straight into the entity's fields.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * KeyHandler for data that is encrypted with the office specific key material.
 *
 */
public class InstitutionKeyHandler<ENCRYPTED extends AbstractEncrypted> extends KeyHandler<ENCRYPTED> {
    public InstitutionKeyHandler(@Nonnull Shell shell) {
        super(shell);
    }

    @Override
    public byte[] decryptKey(@Nonnull ENCRYPTED encrypted) {
        final byte[] key;
        final boolean symmetric;
        // If the AES copy is set, the ECIES copy is never tried, even when AES decryption then
        // fails.
        if (encrypted.getSymmetricKeyInstitution() != null) {
            key = encrypted.getSymmetricKeyInstitution();
            symmetric = true;
        } else {
            key = encrypted.getKeyInstitution();
            symmetric = false;
        }
        // When neither copy is stored, this throws with the entity's class and id, unlike
        // InvoiceKeyHandler, which returns null.
        if (key == null) {
            throw new BadStateException(
                    "Failed to retrieve key for " + encrypted.getClass().getSimpleName() + " (id = " + encrypted.getId() + ")");
        }
        try {
            return decrypt(key, symmetric);
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
    }

    @Override
    public void encryptKey(@Nonnull ENCRYPTED encrypted, @Nonnull byte[] key, @Nullable final Participant other) {
        try {
            // The ECIES copy is always rewritten. The AES copy is rewritten only when the login
            // state holds a symmetric key; otherwise any earlier value is cleared.
            encrypted.setKeyInstitution(crypt.eciesEncrypt(getPublicRC(), key));
            final byte[] symRC = getPrivateSymRC();
            if (symRC != null) {
                encrypted.setSymmetricKeyInstitution(crypt.aesEncrypt(symRC, key));
            } else {
                encrypted.setSymmetricKeyInstitution(null);
            }
            // With a null participant encryptForParticipant returns null, so the patient slot is
            // cleared; the symmetric patient copy is cleared in every case.
            encrypted.setKeyPatient(encryptForParticipant(other, key));
            encrypted.setSymmetricKeyPatient(null);
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
    }

    @Override
    public byte[] getPayload(@Nonnull ENCRYPTED encrypted) {
        return encrypted.getPayload();
    }

    @Override
    public void setPatientPseudonym(@Nonnull ENCRYPTED encrypted, @Nullable byte[] patientPseudonym) {
        encrypted.setPseudo(patientPseudonym);
    }

    @Override
    public void setPayload(@Nonnull ENCRYPTED encrypted, @Nonnull byte[] payload) {
        encrypted.setPayload(payload);
        // Every payload write also marks the encoding as JSON.
        encrypted.setPayloadEncoding("JSON");
    }
}
