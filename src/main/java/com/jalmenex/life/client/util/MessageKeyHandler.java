/*
 * Wraps and unwraps a message's content key for its sender and its recipient. encryptKey stores
 * ECIES and AES copies for the sender and an asymmetric copy for the recipient. It clears the
 * symmetric recipient slot. decryptKey picks the side by comparing the recipient with the current
 * participant, preferring the symmetric copy on that side when one is present.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.dialog.dto.MessageEncrypted;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageKeyHandler extends KeyHandler<MessageEncrypted> {

	private static final Logger LOG = LoggerFactory.getLogger(MessageKeyHandler.class);

	public MessageKeyHandler(@Nonnull Shell shell) {
		super(shell);
	}

	@Override
	public byte[] decryptKey(@Nonnull MessageEncrypted message) {

		boolean symmetric = false;
		byte[] key;
		// Any participant who is not the recipient is treated as the sender and reads the sender
		// copies.
		if (message.getRecipient().equals(getParticipantId())) {
			if (message.getSymmetricKeyRecipient() != null) {
				key = message.getSymmetricKeyRecipient();
				symmetric = true;
			} else {
				key = message.getKeyRecipient();
			}
		} else {
			if (message.getSymmetricKeySender() != null) {
				key = message.getSymmetricKeySender();
				symmetric = true;
			} else {
				key = message.getKeySender();
			}
		}

		try {
			// symmetric tells decrypt which form was chosen; its failures are logged before being
			// rethrown as BadStateException.
			return decrypt(key, symmetric);
		} catch (GeneralSecurityException exn) {
			LOG.warn(exn.getMessage(), exn);
			throw new BadStateException(exn);
		}
	}

	@Override
	public void encryptKey(@Nonnull MessageEncrypted encrypted, @Nonnull byte[] key, @Nullable Participant other) {
		try {
			encrypted.setKeySender(crypt.eciesEncrypt(getPublicRC(), key));
			encrypted.setSymmetricKeySender(crypt.aesEncrypt(getPrivateSymRC(), key));
			// other is the recipient here; nothing in this method checks it for null.
			encrypted.setKeyRecipient(encryptForParticipant(other, key));
			// Cleared so that decryptKey on the recipient side falls back to the asymmetric
			// keyRecipient.
			encrypted.setSymmetricKeyRecipient(null);
		} catch (GeneralSecurityException e) {
			throw new BadStateException(e);
		}
	}

	@Override
	public byte[] getPayload(@Nonnull MessageEncrypted encrypted) {
		return encrypted.getPayload();
	}

	@Override
	public void setPatientPseudonym(@Nonnull MessageEncrypted encrypted, @Nullable byte[] patientPseudonym) {
		// On messages the pseudonym is stored as the sender pseudonym.
		encrypted.setSenderPseudonym(patientPseudonym);
	}

	@Override
	public void setPayload(@Nonnull MessageEncrypted encrypted, @Nonnull byte[] payload) {
		encrypted.setPayload(payload);
		// The encoding is always marked "JSON" alongside the payload.
		encrypted.setPayloadEncoding("JSON");
	}

}
