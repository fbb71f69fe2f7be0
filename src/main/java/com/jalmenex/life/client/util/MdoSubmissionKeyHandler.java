/*
 * Wraps a submission's content key for the creator, the owner and the recipient, and unwraps the
 * copy held for the current user. encryptKey makes one ECIES copy with getPublicRC(), and an AES
 * copy when a private symmetric key exists. It reuses these for every slot that belongs to the
 * current user. It encrypts separately for any other participant, looking the owner up through
 * ParticipantService. decryptKey reads only getCurrentUserKey, so the submission object decides
 * which stored copy that is.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.medicaldata.dto.SubmissionEncrypted;
import com.jalmenex.life.pki.api.ParticipantService;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MdoSubmissionKeyHandler extends KeyHandler<SubmissionEncrypted> {

	private final ParticipantService participantService;

	public MdoSubmissionKeyHandler(@Nonnull Shell shell, ParticipantService participantService) {
		super(shell);
		this.participantService = participantService;
	}

	@Override
	@Nullable
	public byte[] decryptKey(@Nonnull SubmissionEncrypted encrypted) {
		byte[] key = encrypted.getCurrentUserKey();
		// A missing copy gives null instead of an exception, so callers must expect a null key.
		if (key == null) {
			return null;
		}

		try {
			// false is always passed here, so the current user's copy is handled as the asymmetric
			// form.
			return decrypt(key, false);

		} catch (GeneralSecurityException e) {
			throw new BadStateException(e);
		}
	}

	@Override
	public void encryptKey(@Nonnull SubmissionEncrypted encrypted, @Nonnull byte[] key, @Nullable Participant other) {
		try {
			byte[] asymmetricEncryptedKey = crypt.eciesEncrypt(getPublicRC(), key);
			byte[] symmetricEncryptedKey = null;
			// Without a private symmetric key, no AES copy is made and the symmetric slots written
			// here keep their previous values.
			if (getPrivateSymRC() != null) {
				symmetricEncryptedKey = crypt.aesEncrypt(getPrivateSymRC(), key);
				encrypted.setSymmetricKeyCreator(symmetricEncryptedKey);
				encrypted.setSymmetricKeyOwner(symmetricEncryptedKey);
			}
			// When the owner is also the creator, the owner shares the creator's ECIES copy.
			// Otherwise the owner is fetched by id and gets a copy encrypted for them.
			if (encrypted.getOwner().equals(encrypted.getCreator())) {
				encrypted.setKeyOwner(asymmetricEncryptedKey);
			} else {
				encrypted.setKeyOwner(encryptForParticipant(participantService.getParticipant(encrypted.getOwner()), key));
			}
			encrypted.setKeyCreator(asymmetricEncryptedKey);
			// A null other, or one equal to the logged-in participant, means the recipient is the
			// current user, so the creator's copies are reused.
			if (other == null || other.getId().equals(getLoginState().getParticipantId())) {
				encrypted.setKeyRecipient(asymmetricEncryptedKey);
				encrypted.setSymmetricKeyRecipient(symmetricEncryptedKey);
				if (symmetricEncryptedKey != null) {
					encrypted.setSymmetricKeyOwner(symmetricEncryptedKey);
				}
			} else {
				encrypted.setKeyRecipient(encryptForParticipant(other, key));
				// Only an asymmetric copy exists for a foreign recipient, so the symmetric
				// recipient slot is cleared.
				encrypted.setSymmetricKeyRecipient(null);
			}
		} catch (GeneralSecurityException e) {
			throw new BadStateException(e);
		}
	}

	@Override
	public byte[] getPayload(@Nonnull SubmissionEncrypted encrypted) {
		return encrypted.getPayload();
	}

	@Override
	public void setPatientPseudonym(@Nonnull SubmissionEncrypted encrypted, @Nullable byte[] patientPseudonym) {
	}

	@Override
	public void setPayload(@Nonnull SubmissionEncrypted encrypted, @Nonnull byte[] payload) {
		encrypted.setPayload(payload);
	}
}
