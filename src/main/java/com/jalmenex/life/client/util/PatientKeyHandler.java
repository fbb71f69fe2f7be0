/*
 * Wraps and unwraps an encrypted object's content key for the patient and an optional institution.
 * encryptKey always rewrites both patient copies. It writes an institution copy only when a
 * participant is given, and clears the symmetric institution slot. decryptKey reads the patient
 * side, preferring the symmetric copy.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PatientKeyHandler<T extends AbstractEncrypted> extends KeyHandler<T> {

	public PatientKeyHandler(Shell shell) {
		super(shell);
	}

	@Override
	public byte[] decryptKey(@Nonnull T encrypted) {
		byte[] key;
		boolean symmetric;
		// The symmetric patient copy wins when present, and decrypt is told so through the
		// symmetric flag.
		if (encrypted.getSymmetricKeyPatient() != null) {
			key = encrypted.getSymmetricKeyPatient();
			symmetric = true;
		} else {
			key = encrypted.getKeyPatient();
			symmetric = false;
		}
		// Neither patient copy exists, so a BadStateException names the object's class and id.
		if (key == null) {
			throw new BadStateException("Failed to retrieve key for " + encrypted.getClass().getSimpleName() + " (id = " + encrypted.getId() + ")");
		}

		try {
			return decrypt(key, symmetric);
		} catch (GeneralSecurityException e) {
			throw new BadStateException(e);
		}
	}

	@Override
	public void encryptKey(@Nonnull T encrypted, @Nonnull byte[] key, @Nullable Participant other) {
		try {
			// With a null participant the existing institution copy is left unchanged.
			if (other != null) {
				encrypted.setKeyInstitution(encryptForParticipant(other, key));
			}
			// Cleared on every call, so any institution access goes through the asymmetric copy.
			encrypted.setSymmetricKeyInstitution(null);
			encrypted.setKeyPatient(crypt.eciesEncrypt(getPublicRC(), key));
			encrypted.setSymmetricKeyPatient(crypt.aesEncrypt(getPrivateSymRC(), key));
		} catch (GeneralSecurityException e) {
			throw new BadStateException(e);
		}
	}

	@Override
	public byte[] getPayload(@Nonnull T encrypted) {
		return encrypted.getPayload();
	}

	@Override
	public void setPatientPseudonym(@Nonnull T encrypted, @Nullable byte[] patientPseudonym) {
		// On these objects the pseudonym is stored in the pseudo field.
		encrypted.setPseudo(patientPseudonym);
	}

	@Override
	public void setPayload(@Nonnull T encrypted, @Nonnull byte[] payload) {
		encrypted.setPayload(payload);
		encrypted.setPayloadEncoding("JSON");
	}
}
