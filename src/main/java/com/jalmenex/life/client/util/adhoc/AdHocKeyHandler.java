package com.jalmenex.life.client.util.adhoc;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.common.dto.AbstractAdHocEncrypted;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotImplementedException;
import com.jalmenex.life.pki.dto.Participant;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is a special implementation of the KeyHandler that only supports decryption and expects the AdHocKey to be known.
 *
 * @param <ENCRYPTED> the type for which we are decrypting
 */
public class AdHocKeyHandler<ENCRYPTED extends AbstractAdHocEncrypted> extends KeyHandler<ENCRYPTED> {

    /**
     * Software crypto engine, used only for decrypting the stored per-object key.
     */
    private final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

    public AdHocKeyHandler(Shell shell) {
        super(shell);
    }

    /**
     * Get the unencrypted key for a given object. This key may be used to decrypt the payload.
     *
     * @param encrypted the object for which we want the key
     * @return the decrypted key
     */
    @Override
    @Nullable
    public byte[] decryptKey(@Nonnull ENCRYPTED encrypted) {
        AdHocContext context = getLoginState().getAdHocContext();
        // All three must be present: generateAdHocKey needs both values and calls toCharArray on
        // the secret.
        if (context == null || context.getAdHocSecret() == null || context.getAdHocToken() == null) {
            throw new BadStateException("Cannot decrypt key without an adHocContext that has a token and a secret.");
        }
        // PBKDF2 runs 200,000 iterations here, and the key is derived again on every call with
        // nothing cached.
        byte[] adHocKey = AdHocUtils.generateAdHocKey(context.getAdHocSecret(), context.getAdHocToken());
        try {
            // Unwraps the per-object key stored in getKeyAdHoc; callers then use it to decrypt the
            // payload.
            return crypt.aesDecrypt(adHocKey, encrypted.getKeyAdHoc());
        } catch (GeneralSecurityException e) {
            // A wrong secret or token shows up here, wrapped with its cause.
            throw new BadStateException("Could not decrypt the encryption key with the generated adHocKey.", e);
        }
    }

    /**
     * Not supported, this handler only decrypts.
     *
     * @throws NotImplementedException always
     */
    @Override
    public void encryptKey(@Nonnull ENCRYPTED object, @Nonnull byte[] encryptionKey, @Nullable Participant currentPharmacy) {
        throw new NotImplementedException("The AdHocKeyHandler is only meant for decryption.");
    }

    /**
     * Retrieve the encrypted payload data from the given object
     */
    @Nullable
    @Override
    public byte[] getPayload(@Nonnull ENCRYPTED object) {
        return object.getPayload();
    }

    /**
     * Shall not be implemented.
     */
    @Override
    public void setPatientPseudonym(@Nonnull ENCRYPTED encrypted, @Nullable byte[] patientPseudonym) {
        throw new NotImplementedException("The AdHocKeyHandler cannot set a pseudonym.");
    }

    /**
     * Shall not be implemented.
     */
    @Override
    public void setPayload(@Nonnull ENCRYPTED object, @Nonnull byte[] payload) {
        throw new NotImplementedException("The AdHocKeyHandler cannot change the payload of an encrypted object.");
    }
}
