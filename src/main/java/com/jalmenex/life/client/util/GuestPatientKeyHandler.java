/*
 * encryptKey wraps the content key for another participant into the institution slot, clears the
 * symmetric slot and remembers the plain key in the login state's key lookup. decryptKey does no
 * decryption and only returns a key remembered this way.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GuestPatientKeyHandler<T extends AbstractEncrypted> extends PatientKeyHandler<T> {

	public GuestPatientKeyHandler(final Shell aShell) {
		super(aShell);
	}

	@Override
	public void encryptKey(final @Nonnull T encrypted, final @Nonnull byte[] key, final @Nullable Participant other) {
		try {
			encrypted.setKeyInstitution(encryptForParticipant(other, key));
			encrypted.setSymmetricKeyInstitution(null);

			// The lookup key is the array's Arrays.toString form, such as "[1, 2]". It is taken
			// after the field is set, so decryptKey builds the same string.
			getLoginState().getKeyLookup().put(Arrays.toString(encrypted.getKeyInstitution()), key);
		} catch (final GeneralSecurityException e) {
			throw new BadStateException(e);
		}
	}

	@Override
	public byte[] decryptKey(final @Nonnull T encrypted) {
		return getLoginState().getKeyLookup().get(Arrays.toString(encrypted.getKeyInstitution()));
	}
}
