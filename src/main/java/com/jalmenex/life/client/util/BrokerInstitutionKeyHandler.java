/*
 * Encrypts a record's symmetric key one-way: it wraps the key for an institution and, when one is
 * set, a patient participant, then clears both symmetric-key fields, and it stores the payload and
 * pseudonym directly on the record. Decryption is always refused with an exception. The patient
 * participant is instance state set through withPatientParticipant before encryptKey runs, and it
 * applies to every later encryption on the same handler.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotYetImplementedException;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BrokerInstitutionKeyHandler<T extends AbstractEncrypted> extends KeyHandler<T> {

    /**
     * Null until withPatientParticipant is called; while null, encryptKey leaves the patient key
     * untouched but still clears the patient symmetric key.
     */
    private Participant patientParticipant;

    public BrokerInstitutionKeyHandler(Shell shell) {
        super(shell);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public BrokerInstitutionKeyHandler<T> withPatientParticipant(Participant patientParticipant) {
        this.patientParticipant = patientParticipant;
        return this;
    }

    @Override
    @Nullable
    public byte[] decryptKey(@Nonnull T encrypted) {
        throw new NotYetImplementedException("Broker can't decrypt. Use this KeyHandler only for encryption (one-way).");
    }

    /*
     * Only the random symmetric key is encrypted for the institution and the patient;
     * the symmetric keys for the institution and patient are cleared.
     */
    @Override
    public void encryptKey(@Nonnull T encrypted, @Nonnull byte[] key, @Nullable Participant institution) {
        try {
            // This parameter is the institution recipient. When it is null, the
            // existing institution key is left unchanged.
            if (institution != null) {
                encrypted.setKeyInstitution(encryptForParticipant(institution, key));
            }
            // Cleared even when institution is null, so no symmetric institution key survives an
            // encryptKey call.
            encrypted.setSymmetricKeyInstitution(null);
            if (patientParticipant != null) {
                encrypted.setKeyPatient(encryptForParticipant(patientParticipant, key));
            }
            encrypted.setSymmetricKeyPatient(null);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures become unchecked; if the patient step fails, the institution
            // key may already have been replaced.
            throw new BadStateException(e);
        }
    }

    @Override
    @Nullable
    public byte[] getPayload(@Nonnull T encrypted) {
        return encrypted.getPayload();
    }

    @Override
    public void setPatientPseudonym(@Nonnull T encrypted, @Nullable byte[] patientPseudonym) {
        encrypted.setPseudo(patientPseudonym);
    }

    @Override
    public void setPayload(@Nonnull T encrypted, @Nonnull byte[] payload) {
        encrypted.setPayload(payload);
        // The encoding is recorded as JSON whatever bytes are passed in.
        encrypted.setPayloadEncoding("JSON");
    }
}
