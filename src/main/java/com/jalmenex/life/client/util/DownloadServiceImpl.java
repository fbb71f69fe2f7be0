/*
 * Fetches encrypted documents through the REST client and decrypts them, either whole or as a byte
 * range. The public content methods first resolve a DocumentDownloadInfo holding the URL and
 * content key, then pass it to download or downloadPartial. getDownloadInfo caches that info in
 * the shell, while the submission path builds it fresh on each call. For range reads,
 * getPartialDownloadParameters widens the requested range to block boundaries, the partial decrypt
 * works on that wider range, and cropCleartext trims the result back. getDecryptionKey unwraps the
 * content key from the KeyContainer according to who is logged in.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.SubmissionKeyExtractor;
import com.jalmenex.life.client.data.DocumentDownloadInfo;
import com.jalmenex.life.client.util.adhoc.AdHocContext;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.CommunicationFailedException;
import com.jalmenex.life.common.exceptions.OperationFailedException;
import com.jalmenex.life.restclient.RestClient;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DownloadServiceImpl extends DownloadService {
	private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
	private final Shell shell;
	private final RestClient http;
	/**
	 * The submission path only works when this is a SubmissionKeyExtractor.
	 */
	private final KeyExtractor keyExtractor;

	public DownloadServiceImpl(@Nonnull Shell aShell,
			@Nonnull RestClient aRestClient,
			@Nullable KeyExtractor aKeyExtractor) {
		super(aShell, aRestClient, aKeyExtractor);
		shell = aShell;
		http = aRestClient;
		keyExtractor = aKeyExtractor;
	}

	/**
	 * Turns the cleartext range fromIndex..toIndex into the ciphertext range to fetch, plus the
	 * byte counts to trim afterwards. Both range ends and the clamped total length carry the same
	 * fixed offset of 20, so they stay consistent when passed to the partial decrypt.
	 */
	public static PartialDownloadParameters getPartialDownloadParameters(
			final int fromIndex,
			final int toIndex,
			final int fullDocumentLength) {
		final int totalLengthClamped = ClampUtil.upperBound(fullDocumentLength) + 20;

		// Calculate start delta to decrypt the first block
		final int startDelta = fromIndex % ClampUtil.BLOCK_SIZE;

		// Example with block size B: fromIndex 2B+3 gives startDelta 3, the bytes that
		// cropCleartext later drops from the front of the decrypted block.
		int dataStart = ClampUtil.lowerBound(fromIndex);
		int dataEnd = toIndex;

		// Calculate end delta to decrypt the last block
		int endDelta = dataEnd % ClampUtil.BLOCK_SIZE;
		// A ragged end is padded out to the next block, so toIndex 2B+5 gives endDelta B-5 and
		// dataEnd 3B. An aligned end stays put unless it is the document's last byte; there
		// endDelta becomes a whole block B, which cropCleartext reduces to 0 with its modulo.
		if (endDelta != 0 || dataEnd == fullDocumentLength) {
			endDelta = ClampUtil.BLOCK_SIZE - endDelta;
		}
		dataEnd = dataEnd + endDelta;

		/*
		 * If the given fromIndex is zero, the requested data does not start with a
		 * block but also contains the RC.
		 */
		if (dataStart == 0) {
			// Starting at zero also pulls in the header bytes before the first block, which makes
			// dataStart negative at this point.
			dataStart -= ClampUtil.HEADER;
		}

		// Include previous block for xor
		dataStart -= ClampUtil.BLOCK_SIZE;

		// Shift by AES-IV-length to include it in result
		dataStart += 20;
		dataEnd += 20;

		final var result = new PartialDownloadParameters();
		result.setStartDelta(startDelta);
		result.setEndDelta(endDelta);
		result.setDataStart(dataStart);
		result.setDataEnd(dataEnd);
		result.setTotalLengthClamped(totalLengthClamped);

		return result;
	}

	/**
	 * Fetches the whole object and decrypts it in one step. I/O failures become
	 * CommunicationFailedException and decryption failures become OperationFailedException, both
	 * unchecked for callers.
	 */
	public byte[] download(@Nonnull final String downloadUrl, @Nonnull final byte[] decryptionKey) {
		try {
			return crypt.aesDecrypt(decryptionKey, http.get(downloadUrl));
		} catch (final IOException e) {
			throw new CommunicationFailedException(e.getMessage(), e);
		} catch (final GeneralSecurityException e) {
			throw new OperationFailedException("Could not decrypt the partial document content", e);
		}
	}

	/**
	 * Trims the decrypted range back to the requested bytes. The modulo turns the full-block
	 * endDelta of an aligned document end into 0, and when both deltas are 0 the array is returned
	 * untouched.
	 */
	private byte[] cropCleartext(final PartialDownloadParameters pdp, byte[] cleartext) {
		final int endDelta = pdp.getEndDelta() % ClampUtil.BLOCK_SIZE;

		if (pdp.getStartDelta() != 0 || endDelta != 0) {
			// length is how far the cleartext falls short of a block multiple, and the tail cut is
			// endDelta minus that shortfall. Example: startDelta 3, endDelta B-5 and a 3B-byte
			// cleartext give length 0, so indexes 3 up to 2B+5 are kept.
			int length = cleartext.length % ClampUtil.BLOCK_SIZE;
			if (length != 0) {
				length = ClampUtil.BLOCK_SIZE - length;
			}

			// Cut first "startDelta" bytes and last "padding length - (16 - endPadLen)" bytes
			cleartext = Arrays.copyOfRange(cleartext, pdp.getStartDelta(),
					cleartext.length - (endDelta - length));
		}
		return cleartext;
	}

	/**
	 * Fetches only dataStart..dataEnd, decrypts that slice using the clamped total length and the
	 * start offset, then crops. The crop must follow decryption because the deltas count cleartext
	 * bytes.
	 */
	public byte[] downloadPartial(@Nonnull final String downloadUrl, @Nonnull final PartialDownloadParameters parameters,
			@Nonnull final byte[] decryptionKey) {
		try {
			byte[] data = http.get(downloadUrl, parameters.getDataStart(), parameters.getDataEnd());
			data = crypt.aesDecryptPartial(decryptionKey, parameters.getTotalLengthClamped(), parameters.getDataStart(), data);
			data = cropCleartext(parameters, data);
			return data;
		} catch (final IOException e) {
			throw new CommunicationFailedException(e.getMessage(), e);
		} catch (final GeneralSecurityException e) {
			throw new OperationFailedException("Could not decrypt the partial document content", e);
		}
	}

	@Override
	public byte[] getDocumentContent(@Nonnull final String objectType, @Nonnull final String objectId, @Nullable final String documentId) {
		DocumentDownloadInfo di;
		try {
			di = getDownloadInfo(objectType, objectId, documentId);
		} catch (final GeneralSecurityException e) {
			throw new CommunicationFailedException(e.getMessage(), e);
		}

		return download(di.getUrl(), di.getDecryptionKey());
	}

	/**
	 * Range parameters are computed before any key lookup. A BadStateException is rewrapped as
	 * OperationFailedException; it is raised when the extractor cannot serve submissions or when
	 * ad-hoc key decryption fails.
	 */
	@Override
	public byte[] getPartialDocumentContentForSubmission(@Nonnull final String submissionId, @Nonnull final String objectId,
			final Integer version, final int fromIndex, final int toIndex, final int fullDocumentLength) {
		final var parameters = getPartialDownloadParameters(fromIndex, toIndex, fullDocumentLength);
		DocumentDownloadInfo di;
		try {
			di = getDownloadInfoForSubmission(submissionId, objectId, version);
		} catch (final GeneralSecurityException e) {
			throw new OperationFailedException("Could not decrypt the partial document content", e);
		} catch (BadStateException e) {
			throw new OperationFailedException("Could not fill key container", e);
		}
		return downloadPartial(di.getUrl(), parameters, di.getDecryptionKey());
	}

	@Override
	public byte[] getPartialDocumentContent(@Nonnull final String objectType, @Nonnull final String objectId,
			final int fromIndex, final int toIndex, final int fullDocumentLength, @Nullable final String documentId) {
		final var parameters = getPartialDownloadParameters(fromIndex, toIndex, fullDocumentLength);
		DocumentDownloadInfo di;
		try {
			di = getDownloadInfo(objectType, objectId, documentId);
		} catch (final GeneralSecurityException e) {
			throw new OperationFailedException("Could not decrypt the partial document content", e);
		}

		return downloadPartial(di.getUrl(), parameters, di.getDecryptionKey());
	}

	/**
	 * The cache key is objectType/documentId, or objectType/objectId when documentId is null; for
	 * example, objectType "A" with documentId "42" gives "A/42". On a miss, the method fetches the
	 * key container, unwraps the key and stores the result. It does not check the stored expiry.
	 */
	@Override
	public DocumentDownloadInfo getDownloadInfo(@Nonnull final String objectType, @Nonnull final String objectId, @Nullable final String documentId)
			throws GeneralSecurityException {
		final String cacheKey = String.format("%s/%s", objectType, documentId != null ? documentId : objectId);
		var di = shell.getDocumentDownloadInfo(cacheKey);
		if (di == null) {
			di = new DocumentDownloadInfo();

			final var keyContainer = keyExtractor.fillKeyContainer(objectType, objectId, documentId);
			final byte[] key = getDecryptionKey(keyContainer);
			di.setDecryptionKey(key);
			di.setUrl(keyContainer.getDocumentUrl());
			di.setExpires(keyContainer.getExpires());

			shell.keepDocumentDownloadInfo(cacheKey, di);
		}

		return di;
	}

	/**
	 * Only a SubmissionKeyExtractor can supply submission key containers. Any other extractor,
	 * including a null one, leads to BadStateException.
	 */
	private DocumentDownloadInfo getDownloadInfoForSubmission(@Nonnull final String submissionId, @Nonnull final String objectId,
			@Nullable final Integer version)
			throws GeneralSecurityException {

		final var di = new DocumentDownloadInfo();

		KeyContainer keyContainer = null;

		if (keyExtractor instanceof SubmissionKeyExtractor) {
			keyContainer = ((SubmissionKeyExtractor)keyExtractor).fillKeyContainerForSubmission(submissionId, objectId, version);
			final var key = getDecryptionKey(keyContainer);
			di.setDecryptionKey(key);
			di.setUrl(keyContainer.getDocumentUrl());
			di.setExpires(keyContainer.getExpires());

			return di;
		} else {
			throw new BadStateException("Key container can't be filled in this context");
		}

	}

	/**
	 * Picks the unwrapping path in a fixed order. Ad-hoc logins use the ad-hoc context. Otherwise,
	 * if the container has an owner other than the logged-in participant, the creator key is used
	 * when the user matches the creator by id or by the "AIS.eServices" pseudonym. Failing that,
	 * the current-user key is used, and if none applies a BadArgumentException is thrown. A null
	 * owner or the user's own container goes to the owner key.
	 */
	public byte[] getDecryptionKey(final KeyContainer keyContainer) throws GeneralSecurityException {
		byte[] result;
		if (UserType.ADHOC.equals(shell.getLoginState().getUserType())) {
			result = decryptKeyAdHocContext(keyContainer);
		} else if (!shell.getLoginState().getParticipantId().equals(keyContainer.getOwner())
				&& keyContainer.getOwner() != null) {
			if (shell.getLoginState().getParticipantId().equals(keyContainer.getCreator())) {
				result = decryptKeyCreator(keyContainer);
			} else if (Arrays.equals(shell.getPseudonym("AIS.eServices"), keyContainer.getCreatorPseudonym())) {
				result = decryptKeyCreator(keyContainer);
			} else if (shell.getLoginState().getParticipantId().equals(keyContainer.getCurrentUser())) {
				result = decryptKeyCurrentUser(keyContainer);
			} else {
				throw new BadArgumentException("Decryption of the entity not possible");
			}
		} else {
			result = decryptKeyOwner(keyContainer);
		}
		return result;
	}

	/**
	 * Derives an AES key from the ad-hoc secret and token and applies it to the
	 * asymmetricKeyCurrentUser field. A missing context, secret or token, or a failed decrypt,
	 * ends in an unchecked BadStateException.
	 */
	private byte[] decryptKeyAdHocContext(final KeyContainer keyContainer) {
		final AdHocContext adHocContext = shell.getLoginState().getAdHocContext();
		if (adHocContext != null && adHocContext.getAdHocSecret() != null
				&& adHocContext.getAdHocToken() != null) {
			final byte[] adHocKey = AdHocUtils.generateAdHocKey(adHocContext.getAdHocSecret(),
					adHocContext.getAdHocToken());
			try {
				return crypt.aesDecrypt(adHocKey, keyContainer.getAsymmetricKeyCurrentUser());
			} catch (GeneralSecurityException e) {
				throw new BadStateException("Could not decrypt the encryption key with the generated adHocKey.", e);
			}
		}
		throw new BadStateException("Cannot decrypt key without an adHocContext that has a token and a secret.");
	}

	/**
	 * A non-empty symmetric key is preferred and opened with AES under the private symmetric key.
	 * Otherwise the asymmetric key is opened with ECIES under the private key. Empty arrays count
	 * as absent.
	 */
	private byte[] decryptKeyCurrentUser(final KeyContainer keyContainer) throws GeneralSecurityException {
		byte[] result;
		if (keyContainer.getSymmetricKeyCurrentUser() != null
				&& keyContainer.getSymmetricKeyCurrentUser().length > 0) {
			// symmetric encrypted
			result = crypt.aesDecrypt(shell.getLoginState().getPrivateSymRC(),
					keyContainer.getSymmetricKeyCurrentUser());
		} else if (keyContainer.getAsymmetricKeyCurrentUser() != null
				&& keyContainer.getAsymmetricKeyCurrentUser().length > 0) {
			// asymmetric encrypted
			result = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(),
					keyContainer.getAsymmetricKeyCurrentUser());
		} else {
			throw new BadArgumentException("Server returned the entity without any encrypted keys");
		}
		return result;
	}

	/**
	 * Follows the same symmetric-then-asymmetric order as the current-user path, applied to the
	 * creator fields.
	 */
	private byte[] decryptKeyCreator(final KeyContainer keyContainer) throws GeneralSecurityException {
		byte[] result;
		// decryption of the entity not possible -> fall back to creator
		if (keyContainer.getSymmetricKeyCreator() != null
				&& keyContainer.getSymmetricKeyCreator().length > 0) {
			// symmetric encrypted
			result = crypt.aesDecrypt(shell.getLoginState().getPrivateSymRC(),
					keyContainer.getSymmetricKeyCreator());
		} else if (keyContainer.getAsymmetricKeyCreator() != null
				&& keyContainer.getAsymmetricKeyCreator().length > 0) {
			// asymmetric encrypted
			result = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(),
					keyContainer.getAsymmetricKeyCreator());
		} else {
			throw new BadArgumentException("Server returned the entity without any encrypted keys");
		}
		return result;
	}

	/**
	 * Tries the owner's symmetric key, then the owner's asymmetric key, and finally the current
	 * user's asymmetric key.
	 */
	private byte[] decryptKeyOwner(final KeyContainer keyContainer) throws GeneralSecurityException {
		byte[] result;
		if (keyContainer.getSymmetricKeyOwner() != null
				&& keyContainer.getSymmetricKeyOwner().length > 0) {
			// symmetric encrypted
			result = crypt.aesDecrypt(shell.getLoginState().getPrivateSymRC(),
					keyContainer.getSymmetricKeyOwner());
		} else if (keyContainer.getAsymmetricKeyOwner() != null
				&& keyContainer.getAsymmetricKeyOwner().length > 0) {
			// asymmetric encrypted
			result = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(),
					keyContainer.getAsymmetricKeyOwner());
		} else if (keyContainer.getAsymmetricKeyCurrentUser() != null
				&& keyContainer.getAsymmetricKeyCurrentUser().length > 0) {
			// asymmetric encrypted
			result = crypt.eciesDecrypt(shell.getLoginState().getPrivateRC(),
					keyContainer.getAsymmetricKeyCurrentUser());
		} else {
			throw new BadArgumentException("Server returned an entity without any encrypted keys");
		}
		return result;
	}
}
