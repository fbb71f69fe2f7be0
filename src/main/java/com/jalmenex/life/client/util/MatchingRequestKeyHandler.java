/*
 * Stores and recovers the content key of an encrypted matching request. On encryption, the key is
 * wrapped twice for the patient: with ECIES under the user's public key and with AES under the
 * user's private symmetric key. It is wrapped once for the target institution through
 * encryptForParticipant. On decryption, the login user type selects the patient or the institution
 * fields, and an AES-wrapped copy is preferred over an ECIES one. The payload passes straight
 * through, and setting a pseudonym does nothing.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.participant.dto.MatchingRequestEncrypted;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MatchingRequestKeyHandler extends KeyHandler<MatchingRequestEncrypted> {

	public MatchingRequestKeyHandler(Shell shell){ 
		super(shell);
	}

	@Override
	@Nullable
	public byte[] decryptKey(@Nonnull MatchingRequestEncrypted encrypted) {
		try {
			// Any user type other than PATIENT reads the institution fields.
			final byte[] sym = UserType.PATIENT == getLoginState().getUserType() 
					? encrypted.getSymmetricKeyPatient() 
					: encrypted.getSymmetricKeyInstitution() ;
			final byte[] keyForUser = UserType.PATIENT == getLoginState().getUserType() 
							? encrypted.getKeyPatient() 
							: encrypted.getKeyInstitution();

			// encryptKey sets the institution's symmetric field to null, so institution users
			// normally take the ECIES branch.
			if (sym != null) {
				return crypt.aesDecrypt(getPrivateSymRC(), new byte[][]{ sym });
			} else if (keyForUser != null) {
				return crypt.eciesDecrypt(getPrivateRC(), new byte[][]{ keyForUser });
			} else {
				// Returns null when neither wrapped copy is present.
				return null;
			}

		} catch (GeneralSecurityException exn) {
			// Checked crypto failures are rethrown as unchecked BadStateException.
			throw new BadStateException(exn);
		}
	}

	@Override
	public void encryptKey(
			@Nonnull MatchingRequestEncrypted encrypted,
			@Nonnull byte[] key,
			@Nonnull Participant institution) {

		try {
			//encrypt for the patient
			final byte[] asym = crypt.eciesEncrypt(getPublicRC(), new byte[][]{ key });
			final byte[] sym = crypt.aesEncrypt(getPrivateSymRC(), new byte[][]{ key });
			
			encrypted.setSymmetricKeyPatient(sym);
			encrypted.setKeyPatient(asym);
			//and for participant (target)
			final byte[] asymInstitution = encryptForParticipant(institution, new byte[][]{ key });
			encrypted.setKeyInstitution(asymInstitution);
			// Only the patient gets an AES copy; the institution can unwrap the key only with its
			// private key.
			encrypted.setSymmetricKeyInstitution(null);

		} catch (GeneralSecurityException exn) {
			throw new BadStateException(exn);
		}
	}

	@Override
	@Nullable public byte[] getPayload(@Nonnull MatchingRequestEncrypted encrypted)
	{
		return encrypted.getPayload();
	}

	@Override
	public void setPatientPseudonym(
			@Nonnull MatchingRequestEncrypted encrypted,
			@Nullable byte[] pseudonym)
	{
	}

	@Override
	public void setPayload(
			@Nonnull MatchingRequestEncrypted encrypted,
			@Nonnull byte[] payload)
	{
		encrypted.setPayload(payload);
	}
}
