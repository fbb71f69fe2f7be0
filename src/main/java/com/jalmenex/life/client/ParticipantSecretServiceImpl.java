/*
 * Stores, reads, converts and deletes per-participant secrets on a remote service, encrypting them
 * on the client with keys from the shell's login state. A secret for another participant is
 * ECIES-encrypted with that participant's public EC key and marked pending. A secret for the
 * logged-in participant is AES-encrypted under a root key hashed from their private root
 * credential and the secret type. The read methods re-encrypt pending entries they can decrypt
 * into the symmetric form and write them back. Security failures are rethrown as
 * BadStateException.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.participant.Secret;
import com.jalmenex.life.client.data.participant.SecretData;
import com.jalmenex.life.client.util.EncodingTools;
import com.jalmenex.life.client.util.UUIDTools;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.participant.dto.ParticipantSecret;
import com.jalmenex.life.participant.dto.ParticipantSecretData;
import com.jalmenex.life.pki.dto.Participant;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class ParticipantSecretServiceImpl implements ParticipantSecretService {

	/**
	 * Software crypto engine used for every hash and cipher call below, created per instance.
	 */
	private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
	private final Shell shell;
	private final com.jalmenex.life.participant.api.ParticipantSecretService remoteSecretService;

	public ParticipantSecretServiceImpl(Shell shell,
			com.jalmenex.life.participant.api.ParticipantSecretService remoteSecretService) {
		this.shell = shell;
		this.remoteSecretService = remoteSecretService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalmenex.life.client.ParticipantSecretService#storeParticipantSecret(java.
	 * lang.String, java.lang.String, byte[])
	 */
	@Override
	public void storeParticipantSecret(@Nonnull String type, @Nonnull String recipient, @Nonnull byte[] value) {
		// The logged-in participant is the owner and the recipient may be anyone, so this path can
		// take the asymmetric branch.
		String owner = this.shell.getLoginState().getParticipantId();
		storeParticipantSecret(type, recipient, owner, value);
	}

	public void storeParticipantSecretAsRecipient(@Nonnull String type, @Nonnull String owner, @Nonnull byte[] value) {
		// Here the logged-in participant is the recipient, so the private store always takes the
		// symmetric branch.
		String recipient = this.shell.getLoginState().getParticipantId();
		storeParticipantSecret(type, recipient, owner, value);
	}

	@SuppressWarnings("nls")
	private void storeParticipantSecret(@Nonnull String type, @Nonnull String recipient, @Nonnull String owner,
			@Nonnull byte[] value) {

		final ParticipantSecret participantSecret = new ParticipantSecret();
		participantSecret.setType(type);
		participantSecret.setRecipient(recipient);
		try {
			// The owner id is stored as one AES block under the symmetric root credential;
			// deleteParticipantSecret builds the same value, so a delete can address a record
			// written here.
			participantSecret.setOwnerIdEncrypted(encryptedIdSingleBlock(owner));
			// UUID.fromString throws IllegalArgumentException for an owner that is not a UUID, and
			// the GeneralSecurityException handler does not catch it.
			final byte[] ownerIdForRecipient = UUIDTools.toBytes(UUID.fromString(owner));

			// Example: A, logged in, stores for recipient B with owner A, so the secret is
			// encrypted under B's public key and marked pending; B's next read converts it to B's
			// own symmetric key.
			if (owner.equals(recipient) || this.shell.getLoginState().getParticipantId().equals(recipient)) {
				// the logged-in participant is the recipient, so the
				// own symmetric root key is used
				encryptForRecipientSymmetrically(type, ownerIdForRecipient, value, participantSecret);
			} else {
				encryptForRecipientAsymmetrically(recipient, ownerIdForRecipient, value, participantSecret);
			}

			this.remoteSecretService.storeParticipantSecret(participantSecret);
		} catch (final GeneralSecurityException e) {
			// Only the message is passed on; the original exception is not attached as the cause.
			throw new BadStateException(e.getMessage());
		}
	}

	@SuppressWarnings("nls")
	private byte[] fixUUID(byte[] uuidData) {
		if ((uuidData != null) && (uuidData.length == 36)) {
			uuidData = UUIDTools.toBytes(UUIDTools.fromString(EncodingTools.newStringUtf8(uuidData)));
		}
		return uuidData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalmenex.life.client.ParticipantSecretService#findParticipantSecret(java.
	 * lang.String, java.lang.String)
	 */
	@Nullable
	@Override
	public byte[] findParticipantSecret(@Nonnull String type, @Nonnull String owner) {
		String recipient = this.shell.getLoginState().getParticipantId();
		try {
			// For another owner's secret, pending entries of this type are first moved to the
			// symmetric form so that the owner lookup below can match them.
			if (!recipient.equals(owner)) {
				List<ParticipantSecret> pendingParticipantSecrets = this.remoteSecretService
						.getPendingParticipantSecrets(type);

				List<ParticipantSecret> participantSecretsToUpdate = new ArrayList<ParticipantSecret>();
				for (ParticipantSecret pendingParticipantSecret : pendingParticipantSecrets) {
					try {
						// Owner and value are ECIES-decrypted with the private root credential and
						// re-encrypted in place with the type's root key, which also clears the
						// pending flag.
						encryptForRecipientSymmetrically(type,
								fixUUID(decryptAsymmetric(pendingParticipantSecret.getOwner())),
								decryptAsymmetric(pendingParticipantSecret.getValue()), pendingParticipantSecret);
						// Only entries that converted are queued; an entry that throws any
						// exception is skipped and left as stored.
						participantSecretsToUpdate.add(pendingParticipantSecret);
					} catch (Exception e) {
						// skip secrets that cannot be decrypted
						continue;
					}
				}
				// This call is made even when nothing converted, in which case the list is empty.
				this.remoteSecretService.storeParticipantSecrets(participantSecretsToUpdate);
			}

			// The key is derived again from the login state on each call; the type is the salt, so
			// each type has its own key.
			byte[] symmetricRootKey = createSymmetricRootKey(type);

			final byte[] ownerIdForRecipient = UUIDTools.toBytes(UUID.fromString(owner));
			// The owner id is encrypted the same way encryptForRecipientSymmetrically stores it,
			// so the query works on the stored form rather than the plain id.
			byte[] encryptedOwnerIdForRecipient = encryptSymmetrically(symmetricRootKey, ownerIdForRecipient);

			ParticipantSecret participantSecret = this.remoteSecretService.findByRecipientAndOwner(type, recipient,
					encryptedOwnerIdForRecipient);

			// When no record matches, the method returns null rather than throwing.
			return (participantSecret != null) ? decryptSymmetric(symmetricRootKey, participantSecret.getValue()) : null;
		} catch (final GeneralSecurityException e) {
			throw new BadStateException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalmenex.life.client.ParticipantSecretService#
	 * findParticipantSecretByTypeAndStartDate(java.lang.String,
	 * org.joda.time.DateTime, int)
	 */
	@Nullable
	@Override
	public SecretData findParticipantSecretByTypeAndStartDate(@Nonnull String type, @Nonnull DateTime startDate,
			int marker) {
		final String recipient = this.shell.getLoginState().getParticipantId();
		final Collection<Secret> result = new ArrayList<>();
		try {
			byte[] symmetricRootKey = createSymmetricRootKey(type);
			// Fetches this recipient's records of this type, filtered by startDate and paged by
			// marker.
			ParticipantSecretData participantSecrets = this.remoteSecretService.findByRecipientAndStartDate(type,
					recipient, startDate, marker);
			Secret secret;
			List<ParticipantSecret> participantSecretsToUpdate = new ArrayList<>();
			for (final ParticipantSecret participantSecret : participantSecrets.getParticipantSecrets()) {
				secret = new Secret();
				secret.setRecipient(participantSecret.getRecipient());
				secret.setType(participantSecret.getType());
				try {
					byte[] owner;
					// Pending entries are decrypted with ECIES, re-encrypted symmetrically and
					// queued for write-back; all other entries are decrypted with the root key
					// derived above.
					if (participantSecret.isPending()) {
						owner = fixUUID(decryptAsymmetric(participantSecret.getOwner()));
						secret.setValue(decryptAsymmetric(participantSecret.getValue()));
						encryptForRecipientSymmetrically(type, owner, secret.getValue(), participantSecret);
						participantSecretsToUpdate.add(participantSecret);
					} else {
						owner = fixUUID(decryptSymmetric(symmetricRootKey, participantSecret.getOwner()));
						secret.setValue(decryptSymmetric(symmetricRootKey, participantSecret.getValue()));
					}
					// The owner bytes, normalised by fixUUID, are returned in the UUID's text
					// form.
					secret.setOwner(UUIDTools.fromBytes(owner).toString());
					result.add(secret);
				} catch (Exception e) {
					// skip secrets that cannot be decrypted
					continue;
				}
			}

			// Converted entries are written back in one call, and only when there are any.
			if (!participantSecretsToUpdate.isEmpty()) {
				this.remoteSecretService.storeParticipantSecrets(participantSecretsToUpdate);
			}
			SecretData secretData = new SecretData();
			secretData.setSecretList(new ArrayList<>(result));
			// The truncation flag and next marker come from the server page, so a page can return
			// fewer secrets than it read when some fail to decrypt.
			secretData.setTruncated(participantSecrets.isTruncated());
			secretData.setNextMarker(participantSecrets.getNextMarker());

			return secretData;
		} catch (final GeneralSecurityException e) {
			throw new BadStateException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalmenex.life.client.ParticipantSecretService#getParticipantSecrets(java.
	 * lang.String)
	 */
	@Nonnull
	@Override
	public Collection<Secret> getParticipantSecrets(@Nonnull String type) {
		final String recipient = this.shell.getLoginState().getParticipantId();
		final Collection<Secret> result = new ArrayList<>();
		try {
			byte[] symmetricRootKey = createSymmetricRootKey(type);

			// Handles each record the same way as findParticipantSecretByTypeAndStartDate, but
			// over all of this recipient's records of the type, with no paging.
			final List<ParticipantSecret> participantSecrets = this.remoteSecretService
					.getParticipantSecretsByRecipientAndType(recipient, type);
			Secret secret;

			List<ParticipantSecret> participantSecretsToUpdate = new ArrayList<>();
			for (final ParticipantSecret participantSecret : participantSecrets) {
				secret = new Secret();
				secret.setRecipient(participantSecret.getRecipient());
				secret.setType(participantSecret.getType());
				try {
					byte[] owner;
					if (participantSecret.isPending()) {
						owner = fixUUID(decryptAsymmetric(participantSecret.getOwner()));
						secret.setValue(decryptAsymmetric(participantSecret.getValue()));
						encryptForRecipientSymmetrically(type, owner, secret.getValue(), participantSecret);
						participantSecretsToUpdate.add(participantSecret);
					} else {
						owner = fixUUID(decryptSymmetric(symmetricRootKey, participantSecret.getOwner()));
						secret.setValue(decryptSymmetric(symmetricRootKey, participantSecret.getValue()));
					}
					secret.setOwner(UUIDTools.fromBytes(owner).toString());
					result.add(secret);
				} catch (Exception e) {
					// skip secrets that cannot be decrypted
					continue;
				}

			}

			if (!participantSecretsToUpdate.isEmpty()) {
				this.remoteSecretService.storeParticipantSecrets(participantSecretsToUpdate);
			}

			// Entries that failed to decrypt are left out of the result rather than reported.
			return result;
		} catch (final GeneralSecurityException e) {
			throw new BadStateException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalmenex.life.client.ParticipantSecretService#deleteSecretForRecipient(
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void deleteSecretForRecipient(@Nonnull String type, @Nonnull String recipient) {
		// The logged-in participant is the owner, so this removes what it stored for the given
		// recipient.
		String owner = this.shell.getLoginState().getParticipantId();
		deleteParticipantSecret(type, recipient, owner);
	}

	public void deleteSecretForOwner(@Nonnull String type, @Nonnull String owner) {
		// The logged-in participant is the recipient, so this removes a secret that the given
		// owner stored for it.
		String recipient = this.shell.getLoginState().getParticipantId();
		deleteParticipantSecret(type, recipient, owner);
	}

	@SuppressWarnings("nls")
	private void deleteParticipantSecret(String type, String recipient, String owner) {
		final ParticipantSecret participantSecret = new ParticipantSecret();
		participantSecret.setType(type);
		participantSecret.setRecipient(recipient);
		try {
			// The record is addressed by type, recipient and the single-block owner id; the owner
			// and value fields stay unset.
			participantSecret.setOwnerIdEncrypted(encryptedIdSingleBlock(owner));
		} catch (final GeneralSecurityException e) {
			throw new BadStateException(e.getMessage());
		}

		this.remoteSecretService.removeParticipantSecret(participantSecret);
	}

	@SuppressWarnings("nls")
	private void encryptForRecipientSymmetrically(@Nonnull String type, @Nonnull byte[] owner,
			@Nonnull byte[] value, @Nonnull ParticipantSecret participantSecret) throws GeneralSecurityException {

		byte[] symmetricRootKey = createSymmetricRootKey(type);

		participantSecret.setOwner(encryptSymmetrically(symmetricRootKey, owner));
		participantSecret.setValue(encryptSymmetrically(symmetricRootKey, value));
		// Clearing pending marks the record as readable with the root key instead of the private
		// credential.
		participantSecret.setPending(false);
	}


	@SuppressWarnings("nls")
    private void encryptForRecipientAsymmetrically(@Nonnull String recipient, @Nonnull byte[] owner, @Nonnull byte[] value,
			@Nonnull ParticipantSecret participantSecret) throws GeneralSecurityException {
		// The recipient's participant record supplies the public key when no key for that
		// participant is cached yet.
		final Participant participant = this.shell.getRawParticipantService().getParticipant(recipient);
		participantSecret.setOwner(encryptAsymmetrically(participant, owner));
		participantSecret.setValue(encryptAsymmetrically(participant, value));
		participantSecret.setPending(true);
	}

	/*
	 * RC = root credential
	 * 
	 */
	@SuppressWarnings("nls")
	private byte[] createSymmetricRootKey(@Nullable String salt) throws GeneralSecurityException {
		// Example: for type t, the key is the SHA-256 hash of the private scalar's
		// BigInteger.toByteArray bytes together with the UTF-8 bytes of t, which gives 32 bytes.
		// Changing this encoding or the salt makes existing symmetric records unreadable.
		final ECPrivateKey ecPrivateKey = this.shell.getLoginState().getPrivateRC();
		// A null or empty salt hashes the scalar alone.
		if ((salt == null) || salt.isEmpty()) {
			return this.crypt.sha256(ecPrivateKey.getS().toByteArray());
		} else {
			return this.crypt.sha256(ecPrivateKey.getS().toByteArray(), salt.getBytes(Charset.forName("UTF-8")));
		}
	}

	private byte[] encryptAsymmetrically(@Nonnull final Participant participant, final byte[]... data)
			throws GeneralSecurityException {
		// Public keys are cached in the login state by participant id, so a key is built from the
		// participant's encoded key and format only on first use.
		ECPublicKey publicKey = this.shell.getLoginState().getParticipantPublicKey(participant.getId());
		if (publicKey == null) {
			publicKey = (ECPublicKey) this.crypt.createPublicKey("EC",
					CryptoEngine.createKeySpec(participant.getPublicKey(), participant.getPublicKeyFormat()));
			this.shell.getLoginState().setParticipantPublicKey(participant.getId(), publicKey);
		}
		return this.crypt.eciesEncrypt(publicKey, data);
	}

	private byte[] encryptSymmetrically(@Nonnull byte[] key, @Nonnull byte[] value) throws GeneralSecurityException {
		return this.crypt.aesEncrypt(false, key, value);
	}

	@SuppressWarnings("nls")
	private byte[] decryptAsymmetric(@Nonnull byte[] message) throws GeneralSecurityException {
		return this.crypt.eciesDecrypt(this.shell.getLoginState().getPrivateRC(), message);
	}

	@SuppressWarnings("nls")
	private byte[] decryptSymmetric(@Nonnull byte[] symmetricKey, @Nonnull byte[] message)
			throws GeneralSecurityException {
		return this.crypt.aesDecrypt(symmetricKey, message);
	}

	@SuppressWarnings("nls")
	private byte[] encryptedIdSingleBlock(@Nonnull String uuid) throws GeneralSecurityException {
		// The key comes from the login state and does not depend on the secret type, so one owner
		// gets the same stored id across all types.
		return this.crypt.aesEncryptSingleBlock(this.shell.getLoginState().getPrivateSymRC(),
				UUIDTools.toBytes(UUIDTools.fromString(uuid)));
	}

	@Override
	public String getServiceName() {
		return "LegacyParticipantSecretService";

	}

}
