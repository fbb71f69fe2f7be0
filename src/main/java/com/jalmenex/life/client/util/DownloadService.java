/*
 * Fetches encrypted documents over REST and decrypts them, either whole or as a byte range. The
 * AES key comes first: getDownloadInfo asks the key extractor for a KeyContainer, unwraps the key
 * through getDecryptionKey according to the logged-in user's role, and caches the URL, key and
 * expiry in the shell; the submission path does the same without the cache. For ranges,
 * getPartialDownloadParameters widens the requested interval to block boundaries plus padding,
 * downloadPartial fetches and decrypts that wider slice, and cropCleartext trims the cleartext
 * back. The shell's login state supplies every private key used for unwrapping.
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
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DownloadService {

    /**
     * Software crypto engine shared by whole-document decryption, partial decryption and key
     * unwrapping.
     */
    private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
    
    /**
     * Supplies the login state (user type, participant id, private keys, ad hoc context),
     * pseudonyms and the download-info cache.
     */
    private final Shell shell;
    
    private final RestClient http;
    
    /**
     * May be null per the constructor, but getDownloadInfo dereferences it on a cache miss, and
     * the submission path requires a SubmissionKeyExtractor.
     */
    private final KeyExtractor keyExtractor;

    
    public DownloadService(@Nonnull Shell shell, @Nonnull RestClient http, @Nullable KeyExtractor keyExtractor) {
        this.shell = shell;
        this.http = http;
        this.keyExtractor = keyExtractor;
    }

    
    /**
     * Serializable holder for the values computed by getPartialDownloadParameters and read back by
     * downloadPartial and cropCleartext; its fields are declared after the accessors.
     */
    public static class PartialDownloadParameters implements Serializable {

        private static final long serialVersionUID = -5747226694243831323L;

        private int totalLengthClamped;

        public int getTotalLengthClamped() {
            return totalLengthClamped;
        }

        public int getStartDelta() {
            return startDelta;
        }

        public int getDataStart() {
            return dataStart;
        }

        public int getDataEnd() {
            return dataEnd;
        }

        public int getEndDelta() {
            return endDelta;
        }

        public void setTotalLengthClamped(int totalLengthClamped) {
            this.totalLengthClamped = totalLengthClamped;
        }

        public void setStartDelta(int startDelta) {
            this.startDelta = startDelta;
        }

        public void setDataStart(int dataStart) {
            this.dataStart = dataStart;
        }

        public void setDataEnd(int dataEnd) {
            this.dataEnd = dataEnd;
        }

        public void setEndDelta(int endDelta) {
            this.endDelta = endDelta;
        }

        private int startDelta;

        private int dataStart;

        private int dataEnd;

        private int endDelta;
    }

    /**
     * Turns the requested interval [from, to] into a wider, block-aligned fetch range plus the
     * deltas needed to crop the cleartext afterwards; startDelta is from's offset inside its block
     * and dataStart rounds from down to a block start.
     */
    public static PartialDownloadParameters getPartialDownloadParameters(int from, int to, int totalLength)
    {
        //pad the total length clamped

        int totalLengthClamped = ClampUtil.upperBound(totalLength) + 20;

        // determine deltas
        int startDelta = from % ClampUtil.BLOCK_SIZE;

        //First block to download should start a boundary

        int dataStart = ClampUtil.lowerBound(from);

        // update download interval
        // Last block should end at the end of a block
        int dataEnd = to;
        // endDelta becomes the number of bytes needed to reach the next block end. With a block
        // size of, say, 16 and to = 40: 40 % 16 = 8, then 16 - 8 = 8, so dataEnd is 48 before
        // padding.
        int endDelta = dataEnd % ClampUtil.BLOCK_SIZE;
        // A to that already sits on a boundary is normally left alone, but when to equals
        // totalLength the remainder 0 turns into a whole extra block (16 in the example above).
        if (endDelta != 0 || dataEnd == totalLength) {
            endDelta = ClampUtil.BLOCK_SIZE - endDelta;
        }
        dataEnd += endDelta;

        // pad the requests
        if (dataStart == 0) {
            // Only a range starting in the first block also backs off by HEADER, so the fetch
            // reaches back over the header as well as one extra block.
            dataStart -= ClampUtil.HEADER;
        }
        dataStart -= ClampUtil.BLOCK_SIZE;

        // pad the request
        dataStart += 20;
        // Both ends of the fetch range are shifted by the same 20 that is added to
        // totalLengthClamped.
        dataEnd += 20;

        PartialDownloadParameters result = new PartialDownloadParameters();
        result.setStartDelta(startDelta);
        result.setEndDelta(endDelta);
        result.setDataStart(dataStart);
        result.setDataEnd(dataEnd);
        result.setTotalLengthClamped(totalLengthClamped);

        return result;
    }
    
    public byte[] download(@Nonnull String url, @Nonnull byte[] key) {
        try {
            return this.crypt.aesDecrypt(key, this.http.get(url));
            
        } catch (IOException e) {
            throw new CommunicationFailedException(e.getMessage(), e);
            
        } catch (GeneralSecurityException e) {
            throw new OperationFailedException("Could not decrypt the partial document content", e);
        }
    }
    
    /**
     * Cuts the decrypted slice down to the bytes that were asked for, using the deltas recorded in
     * the parameters; if both deltas are block-aligned the data is returned unchanged.
     */
    private byte[] cropCleartext(PartialDownloadParameters parameters, byte[] data)
    {
        // The modulo maps the whole-block endDelta set for to == totalLength to 0, so that case
        // does not trim a full block.
        int endOffset = parameters.getEndDelta() % ClampUtil.BLOCK_SIZE;

        if (parameters.getStartDelta() != 0 || endOffset != 0)
        {
            // blockDelta is how far data.length falls short of a block multiple; it offsets the
            // end trim when the decrypted slice is not block-aligned.
            int blockDelta = data.length % ClampUtil.BLOCK_SIZE;
            if (blockDelta != 0)
            {
                blockDelta = ClampUtil.BLOCK_SIZE - blockDelta;
            }

            // Example with block size 16, startDelta 3, endDelta 8: a 48-byte slice gives
            // blockDelta 0 and range [3, 40); a 45-byte slice gives blockDelta 3 and end 45 - (8 -
            // 3) = 40.
            data = Arrays.copyOfRange(data, parameters.getStartDelta(), data.length - (endOffset - blockDelta));
        }

        return data;
    }

    /**
     * @param url
     *            - temporary URL of document to download
     * @param parameters
     *            - range and padding of the partial download
     * @param key
     *            - decrypted symmetric aes key
     */
    public byte[] downloadPartial(@Nonnull String url, @Nonnull PartialDownloadParameters parameters, @Nonnull byte[] key) {
        try {
            // Fetches only the padded range [dataStart, dataEnd] from the server.
            byte[] result = this.http.get(url, parameters.getDataStart(), parameters.getDataEnd());
            // Partial decryption needs the clamped total length and the slice's starting offset in
            // addition to the key.
            result = this.crypt.aesDecryptPartial(key, parameters.getTotalLengthClamped(), parameters.getDataStart(), result);
            // Cropping must follow decryption, because the deltas refer to cleartext positions.
            result = cropCleartext(parameters, result);
            
            return result;
            
        } catch (IOException e) {
            throw new CommunicationFailedException(e.getMessage(), e);
        
        } catch (GeneralSecurityException e) {
            throw new OperationFailedException("Could not decrypt the partial document content", e);
        }
    }

    public byte[] getDocumentContent(@Nonnull String objectType, @Nonnull String objectId, @Nullable String documentId) {
        DocumentDownloadInfo downloadInfo;
        try {
            downloadInfo = getDownloadInfo(objectType, objectId, documentId);
        } catch (GeneralSecurityException e) {
            throw new CommunicationFailedException(e.getMessage(), e);
        }
        // GeneralSecurityException from key lookup is reported as CommunicationFailedException
        // here, while the partial variants report it as OperationFailedException.
        return download(downloadInfo.getUrl(), downloadInfo.getDecryptionKey());
    }

    public byte[] getPartialDocumentContentForSubmission(@Nonnull String submissionId, @Nonnull String objectId, Integer version, int from, int to, int totalLength) {
        // The parameters are computed before any network or key work, so they depend only on from,
        // to and totalLength.
        PartialDownloadParameters parameters = getPartialDownloadParameters(from, to, totalLength);
        DocumentDownloadInfo downloadInfo;
        try {
        	downloadInfo = getDownloadInfoForSubmission(submissionId, objectId, version);
        } catch(GeneralSecurityException e) {
        	throw new OperationFailedException("Could not decrypt the partial document content", e);
        } catch(BadStateException e) {
        	// Raised by getDownloadInfoForSubmission when the key extractor cannot handle
        	// submissions.
        	throw new OperationFailedException("Could not fill key container", e);
        }
        
        return downloadPartial(downloadInfo.getUrl(), parameters, downloadInfo.getDecryptionKey());
    }

    public byte[] getPartialDocumentContent(@Nonnull String objectType, @Nonnull String objectId, int from, int to, int totalLength, @Nullable String documentId) {
        PartialDownloadParameters parameters = getPartialDownloadParameters(from, to, totalLength);
        DocumentDownloadInfo downloadInfo;
        try {
            downloadInfo = getDownloadInfo(objectType, objectId, documentId);
        } catch (GeneralSecurityException e) {
            throw new OperationFailedException("Could not decrypt the partial document content", e);
        }
        return downloadPartial(downloadInfo.getUrl(), parameters, downloadInfo.getDecryptionKey());
    }


    /**
     * Fill a {@link DocumentDownloadInfo} object for a given objectType, objectId and documentId.
     */
    public DocumentDownloadInfo getDownloadInfo(@Nonnull String objectType, @Nonnull String objectId, @Nullable String documentId) throws GeneralSecurityException {

        // Cache key is objectType, a slash, then documentId when present, otherwise objectId; e.g.
        // type "note", no documentId, objectId "42" gives "note/42".
        String cacheKey = String.format("%s/%s", objectType, documentId != null ? documentId : objectId);
        DocumentDownloadInfo downloadInfo = shell.getDocumentDownloadInfo(cacheKey);

        if (downloadInfo == null) {
            // Download not in cache. Fetch and fill KeyContainer
            downloadInfo = new DocumentDownloadInfo();
            // On a cache miss the KeyContainer supplies the wrapped key, document URL and expiry.
            KeyContainer keyContainer = this.keyExtractor.fillKeyContainer(objectType, objectId, documentId);

            // Decrypt the documents key
            byte[] key = getDecryptionKey(keyContainer);
            downloadInfo.setDecryptionKey(key);
            downloadInfo.setUrl(keyContainer.getDocumentUrl());
            downloadInfo.setExpires(keyContainer.getExpires());

            // The stored entry is returned as-is by later calls with the same cache key; this
            // method records the expiry but does not check it.
            this.shell.keepDocumentDownloadInfo(cacheKey, downloadInfo);

        }

        return downloadInfo;
    }
    
    /**
     * Fill a {@link DocumentDownloadInfo} object for a given submissionId, objectId and version.
     */
    private DocumentDownloadInfo getDownloadInfoForSubmission(@Nonnull String submissionId, @Nonnull String objectId, @Nullable Integer version) throws GeneralSecurityException {

        // Unlike getDownloadInfo, nothing here is read from or written to the shell cache, so each
        // call asks the extractor again.
        DocumentDownloadInfo downloadInfo = new DocumentDownloadInfo();
        KeyContainer keyContainer = null;
        
        // Only a SubmissionKeyExtractor can resolve submission keys; any other extractor,
        // including null, leads to BadStateException.
        if(this.keyExtractor instanceof SubmissionKeyExtractor) {
        	SubmissionKeyExtractor submissionKeyExtractor = (SubmissionKeyExtractor) this.keyExtractor;
        	keyContainer = submissionKeyExtractor.fillKeyContainerForSubmission(submissionId, objectId, version);
        } else {
        	throw new BadStateException("Key container can't be filled in this context");
        }

        byte[] key = getDecryptionKey(keyContainer);
        downloadInfo.setDecryptionKey(key);
        downloadInfo.setUrl(keyContainer.getDocumentUrl());
        downloadInfo.setExpires(keyContainer.getExpires());

        return downloadInfo;
    }

    /**
     * Decrypt the decryption key from a {@link KeyContainer} object
     */
    public byte[] getDecryptionKey(KeyContainer keyContainer) throws GeneralSecurityException {
        byte[] key;

        // The checks run in a fixed order: an ad hoc user always uses the ad hoc key, whatever the
        // container's owner.
        if (UserType.ADHOC.equals(this.shell.getLoginState().getUserType())) {
            // If the user is an adhoc user, decrypt with their adhoc key
            key = decryptKeyAdHocContext(keyContainer);

        } else if (!this.shell.getLoginState().getParticipantId().equals(keyContainer.getOwner()) && keyContainer.getOwner() != null) {
            // Check if the logged in user is the creator, otherwise compare the creator pseudonym
            if (this.shell.getLoginState().getParticipantId().equals(keyContainer.getCreator())) {
                key = decryptKeyCreator(keyContainer);

            } else if (Arrays.equals(this.shell.getPseudonym("AIS.eServices"), keyContainer.getCreatorPseudonym())) {
                key = decryptKeyCreator(keyContainer);

            } else if (this.shell.getLoginState().getParticipantId().equals(keyContainer.getCurrentUser())) {
                key = decryptKeyCurrentUser(keyContainer);

            } else {
                // No role matched, so there is no wrapped key this user can open.
                throw new BadArgumentException("Decryption of the entity not possible");
            }

        } else {
            // If the logged in user is the owner
            key = decryptKeyOwner(keyContainer);
        }

        return key;
    }

    /**
     * Derives an AES key from the ad hoc secret and token and uses it to unwrap the current-user
     * key; both values must be present or BadStateException is thrown.
     */
    private byte[] decryptKeyAdHocContext(KeyContainer keyContainer) {
        AdHocContext adHocContext = this.shell.getLoginState().getAdHocContext();
        if (adHocContext != null && adHocContext.getAdHocSecret() != null && adHocContext.getAdHocToken() != null) {
            // Derive the decryption key from the adHocToken and adHocSecret.
            byte[] adHocKey = AdHocUtils.generateAdHocKey(adHocContext.getAdHocSecret(), adHocContext.getAdHocToken());

            try {
                return this.crypt.aesDecrypt(adHocKey, keyContainer.getAsymmetricKeyCurrentUser());
            } catch (GeneralSecurityException e) {
                // Decryption failures are rethrown unchecked as BadStateException, unlike the
                // other decrypt helpers, which let GeneralSecurityException propagate.
                throw new BadStateException("Could not decrypt the encryption key with the generated adHocKey.", e);
            }
        } else {
            throw new BadStateException("Cannot decrypt key without an adHocContext that has a token and a secret.");
        }
    }

    /**
     * Prefers the AES-wrapped current-user key (opened with the private symmetric key) and falls
     * back to the ECIES-wrapped one (opened with the private key); null and empty arrays both
     * count as absent.
     */
    private byte[] decryptKeyCurrentUser(KeyContainer keyContainer) throws GeneralSecurityException {
        byte[] key;

        // Decrypt the symmetric key if available.
        if (keyContainer.getSymmetricKeyCurrentUser() != null && keyContainer.getSymmetricKeyCurrentUser().length > 0) {
            key = this.crypt.aesDecrypt(this.shell.getLoginState().getPrivateSymRC(), keyContainer.getSymmetricKeyCurrentUser());

        } else {

            if (keyContainer.getAsymmetricKeyCurrentUser() != null && keyContainer.getAsymmetricKeyCurrentUser().length > 0) {
                // Extract the symmetric key with the asymmetric decryption key.
                key = this.crypt.eciesDecrypt(this.shell.getLoginState().getPrivateRC(), keyContainer.getAsymmetricKeyCurrentUser());

            } else {
                throw new BadArgumentException("Server returned the entity without any encrypted keys");
            }
        }

        return key;
    }

    /**
     * Same preference as decryptKeyCurrentUser, applied to the creator's symmetric and asymmetric
     * wrapped keys.
     */
    private byte[] decryptKeyCreator(KeyContainer keyContainer) throws GeneralSecurityException {
        byte[] key;

        // Decrypt the symmetric key if available.
        if (keyContainer.getSymmetricKeyCreator() != null && keyContainer.getSymmetricKeyCreator().length > 0) {
            key = this.crypt.aesDecrypt(this.shell.getLoginState().getPrivateSymRC(), keyContainer.getSymmetricKeyCreator());

        } else {
            if (keyContainer.getAsymmetricKeyCreator() != null && keyContainer.getAsymmetricKeyCreator().length > 0) {
                // Extract the symmetric key with the asymmetric decryption key.
                key = this.crypt.eciesDecrypt(this.shell.getLoginState().getPrivateRC(), keyContainer.getAsymmetricKeyCreator());

            } else {
                throw new BadArgumentException("Server returned the entity without any encrypted keys");
            }
        }

        return key;
    }

    /**
     * Tries the owner's symmetric key, then the owner's asymmetric key, and finally the current
     * user's asymmetric key before giving up.
     */
    private byte[] decryptKeyOwner(KeyContainer keyContainer) throws GeneralSecurityException {
        byte[] key;
        // Decrypt the symmetric key if available.
        if (keyContainer.getSymmetricKeyOwner() != null && keyContainer.getSymmetricKeyOwner().length > 0) {
            key = this.crypt.aesDecrypt(this.shell.getLoginState().getPrivateSymRC(), keyContainer.getSymmetricKeyOwner());

        } else {
            if (keyContainer.getAsymmetricKeyOwner() != null && keyContainer.getAsymmetricKeyOwner().length > 0) {
                // Extract the symmetric key with the asymmetric decryption key.
                key = this.crypt.eciesDecrypt(this.shell.getLoginState().getPrivateRC(), keyContainer.getAsymmetricKeyOwner());

            } else if (keyContainer.getAsymmetricKeyCurrentUser() != null && keyContainer.getAsymmetricKeyCurrentUser().length > 0) {
                key = this.crypt.eciesDecrypt(this.shell.getLoginState().getPrivateRC(), keyContainer.getAsymmetricKeyCurrentUser());

            } else {
                throw new BadArgumentException("Server returned an entity without any encrypted keys");
            }
        }

        return key;
    }
}
