/*
 * Wraps and unwraps the content key of a medical data object. decryptKey tries these sources in
 * order: another user's ECIES-wrapped key when the object's current user differs from the login
 * participant; the medical view's symmetric root key when a view was supplied; and otherwise the
 * current-user symmetric key if it is non-empty, falling back to the asymmetric key. encryptKey
 * always writes creator copies and chooses owner copies depending on who owns the object. Ad hoc
 * keys are derived from the secret and token held in the login state.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.util.adhoc.AdHocContext;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MdoKeyHandler extends KeyHandler<MedicalDataObject> {

	/**
	 * Set only by the two-argument constructor. When it is non-null, decryptKey uses AES with the
	 * view's root key unless the earlier other-user branch applies.
	 */
	MedicalView medicalView;

	public MdoKeyHandler(Shell shell){
		super(shell);
	}

	public MdoKeyHandler(MedicalView medicalView, Shell shell){
		this(shell);
		this.medicalView = medicalView;
	}

	@Nullable
	public byte[] buildAdHocKeyFromLoginState(){
		AdHocContext adHocContext = getLoginState().getAdHocContext();

		// All three must be present. Otherwise an unchecked BadStateException is thrown, not null
		// returned.
		if( adHocContext == null || adHocContext.getAdHocSecret() == null || adHocContext.getAdHocToken() == null ) {
			throw new BadStateException("Cannot decrypt key without an adHocContext that has a token and a secret.");
		}

		return AdHocUtils.generateAdHocKey(adHocContext.getAdHocSecret(), adHocContext.getAdHocToken());
	}

	@Nullable
	public byte[] decryptAdHocKey(@Nonnull MedicalDataObject encrypted) {
		final byte[] adHocKey = buildAdHocKeyFromLoginState();

		try {
			return crypt.aesDecrypt(adHocKey, new byte[][]{ encrypted.getKeyAdHoc() });
		} catch (GeneralSecurityException exn) {
			throw new BadStateException("Could not decrypt the encryption key with the generated adHocKey.", exn);
		}
	}

	@Override
	@Nullable public byte[] decryptKey(@Nonnull MedicalDataObject encrypted) {
		// Uses the private key of the object's current user, so data belonging to another
		// participant can be opened if that key is available.
		if (encrypted.getCurrentUser() != null && !encrypted.getCurrentUser().equals(getLoginState().getParticipantId())) {
			try {
				return crypt.eciesDecrypt(getPrivateRC(encrypted.getCurrentUser()), new byte[][]{ encrypted.getCurrentUserKey() });
			} catch (GeneralSecurityException exn) {
				throw new BadStateException("Failed to decrypt MDO key for user " + encrypted.getCurrentUser(), exn);
			}

		} 

		if (medicalView != null) {
			final byte[] key = encrypted.getCurrentUserSymmetricKey();
			try {
				return crypt.aesDecrypt(medicalView.getSymmetricRootKey(), new byte[][]{ key });
			} catch (GeneralSecurityException exn) {
				throw new BadStateException(exn);
			}
		}

		final byte[] key;
		final boolean symmetric;
		// An empty symmetric array counts as absent, so the asymmetric key is used. For example, a
		// zero-length symmetric key with a non-null asymmetric key takes the ECIES path.
		if (encrypted.getCurrentUserSymmetricKey() != null && encrypted.getCurrentUserSymmetricKey().length > 0) {
			key = encrypted.getCurrentUserSymmetricKey();
			symmetric = true;
		} else {
			key = encrypted.getCurrentUserKey();
			symmetric = false;
		}

		if (key == null) {
			// Returns null when the chosen key field is null.
			return null;
		}
		try {
			return decrypt(key, symmetric);
		} catch (GeneralSecurityException exn) {
			throw new BadStateException(exn);
		}
	}

	@Override
	public void encryptKey(
			@Nonnull MedicalDataObject encrypted,
			@Nonnull byte[] key,
			@Nullable Participant other) {

		try {
			final byte[] asym = crypt.eciesEncrypt(getPublicRC(), new byte[][]{ key });
			final byte[] sym = crypt.aesEncrypt(getPrivateSymRC(), new byte[][]{ key });


			// When the owner is another participant, the creator copies are wrapped for the
			// logged-in user and the owner gets only an ECIES copy. When the other participant is
			// null or is the user, the owner and creator slots share identical copies.
			if (other != null && !other.getId().equals(getLoginState().getParticipantId())) {

				encrypted.setAsymmetricKeyCreator(asym);
				encrypted.setSymmetricKeyCreator(sym);

				encrypted.setAsymmetricKeyOwner(encryptForParticipant(other, new byte[][]{ key} ));
				//participant never has a symKey
				encrypted.setSymmetricKeyOwner(null);

			} else {
				encrypted.setAsymmetricKeyOwner( asym );
				encrypted.setSymmetricKeyOwner( sym );

				encrypted.setAsymmetricKeyCreator(asym);
				encrypted.setSymmetricKeyCreator(sym);
			}
		} catch (GeneralSecurityException exn) {
			throw new BadStateException(exn);
		}
	}

	@Override
	@Nullable public byte[] getPayload(@Nonnull MedicalDataObject encrypted) {
		return encrypted.getData();
	}

	@Override
	public void setPatientPseudonym(
			@Nonnull MedicalDataObject encrypted,
			@Nullable byte[] pseudonym)
	{
	}

	@Override
	public void setPayload(
			@Nonnull MedicalDataObject encrypted,
			@Nonnull byte[] payload) {
		encrypted.setData(payload);
	}
}
