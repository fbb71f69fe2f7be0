package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.pki.dto.Participant;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The abstract key handler is a utility that encrypts and
 * decrypts symmetric keys.
 *
 *
 * @param <ENCRYPTED> the type of encrypted entities handled by this KeyHandler.
 */
public abstract class KeyHandler<ENCRYPTED> {

    /**
     * There is one engine per handler. The static encryptForParticipant obtains its own, since it
     * has no instance.
     */
    protected final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();

    private final Shell shell;

    protected KeyHandler(Shell shell) {
        this.shell = shell;
    }

    /**
     * Helper function to retrieve user id from the login state.
     *
     * @return the participant id, or {@code null} if there is no login state.
     */
    protected String getParticipantId() {
        // With no login state every key helper returns null instead of throwing.
        if (getLoginState() != null) {
            return getLoginState().getParticipantId();
        } else {
            return null;
        }
    }

    /**
     * Helper function to retrieve the private AES key from the login state.
     *
     * @return the private AES key.
     */
    protected byte[] getPrivateSymRC() {
        // A null result also covers a login state without an AES key. Encrypting handlers then
        // skip writing the symmetric copy.
        if (getLoginState() != null) {
            return getLoginState().getPrivateSymRC();
        } else {
            return null;
        }
    }

    /**
     * Helper function to retrieve the private ECC key from the login state.
     *
     * @return the private ECC key.
     */
    protected ECPrivateKey getPrivateRC() {
        if (getLoginState() != null) {
            return getLoginState().getPrivateRC();
        } else {
            return null;
        }
    }

    /**
     * Helper function to retrieve a private ECC key from the login state.
     *
     * @param participant may be a user, a practice or another organization for which the logged
     * in shell has the required rights
     *
     * @return the private ECC key.
     */
    protected ECPrivateKey getPrivateRC(@Nonnull String participant) {
        // Unlike the other helpers, this one needs a login state. Only the logged-in participant
        // or the practice group parent are resolved, and any other id throws.
        if (participant.equals(getLoginState().getParticipantId())) {
            return getLoginState().getPrivateRC();
        } else if (participant.equals(getLoginState().getPracticeGroupParentCgmId())) {
            // The parent's private key comes from the parent shell's own login state.
            return shell.getPracticeGroupParentShell().getLoginState().getPrivateRC();
        } else {
            throw new BadStateException("Can't access private RC of user "+participant);
        }
    }

    /**
     * Helper function to retrieve the public ECC key from the login state.
     *
     * @return the public ECC key.
     */
    protected ECPublicKey getPublicRC() {
        if (getLoginState() != null) {
            return getLoginState().getPublicRC();
        } else {
            return null;
        }
    }

    /**
     * Decrypts and returns data using the private key of the shell's
     * login state.
     *
     * @param message the encrypted message.
     * @param symmetric whether the private AES key or the private ECC key is used.
     * @return the decrypted message.
     * @throws GeneralSecurityException
     */
    protected final byte[] decrypt(@Nonnull byte[] message, boolean symmetric) throws GeneralSecurityException {
        final byte[] result;
        // The flag must match how the key was stored: AES with the symmetric login key, or ECIES
        // with the private EC key.
        if (symmetric) {
            result = crypt.aesDecrypt(getPrivateSymRC(), message);
        } else {
            result = crypt.eciesDecrypt(getPrivateRC(), message);
        }
        return result;
    }

    /**
     * Encrypts payload with the given participant's public key. Returns null
     * if participant is null.
     *
     * @param participant the target of the encrypted message, may be null
     * @param message variable message(s) to be encrypted
     * @return the encrypted message
     * @throws GeneralSecurityException
     */
    public static byte[] encryptForParticipant(@Nullable Participant participant, byte[]... message) throws GeneralSecurityException {
        // The null result lets callers pass the value straight to a setter, which clears that
        // field.
        if (participant == null) {
            return null;
        }
        final CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
        // The participant's public key is rebuilt from its stored encoding and format, then cast
        // to an EC key.
        final ECPublicKey key = (ECPublicKey)crypt.createPublicKey(
                "EC", CryptoEngine.createKeySpec(participant.getPublicKey(), participant.getPublicKeyFormat()));
        return crypt.eciesEncrypt(key, message);
    }

    /**
     * Helper function for finding the correct key and decrypting it.
     *
     * @param encrypted the encrypted entity.
     * @return the decrypted key in bytes.
     */
    @Nullable public abstract byte[] decryptKey(@Nonnull ENCRYPTED encrypted);

    /**
     * Helper function for finding and encrypting a key for a single entity.
     *
     * @param encrypted the entity to save the encrypted key to.
     * @param key the key to encrypt.
     * @param other the other owner of this entity, may be null.
     */
    public abstract void encryptKey(@Nonnull ENCRYPTED encrypted, @Nonnull byte[] key, @Nullable Participant other);

    /**
     * Helper function to retrieve the payload of the given entity.
     *
     * @param encrypted the encrypted entity.
     * @return the encrypted payload.
     */
    @Nullable public abstract byte[] getPayload(@Nonnull ENCRYPTED encrypted);

    /**
     * Sets the patient pseudonym of the given entity.
     *
     * @param encrypted the entity to set.
     * @param patientPseudonym the pseudonym of the patient this object belongs to
     */
    public abstract void setPatientPseudonym(@Nonnull ENCRYPTED encrypted, @Nullable byte[] patientPseudonym);

    /**
     * Helper function for setting the payload of an entity.
     *
     * @param encrypted the entity to set.
     * @param payload the payload to set.
     */
    public abstract void setPayload(@Nonnull ENCRYPTED encrypted, @Nonnull byte[] payload);

    /**
     * Helper function to retrieve the login state.
     *
     * @return shell login state
     */
    public LoginState getLoginState() {
        // This may return null when there is no login; the helpers above guard for that case.
        return shell.getLoginState();
    }

}
