package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.participant.dto.CustodianMappingEncrypted;
import com.jalmenex.life.pki.dto.Participant;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Custodian mappings: the data key is ECIES-encrypted to the login state's custodian public RC, or to its
 * own public RC when the login has no custodian, and decrypted with the private RC.
 */
public class CustodianMappingKeyHandler extends KeyHandler<CustodianMappingEncrypted> {

    public CustodianMappingKeyHandler(Shell shell) {
        super(shell);
    }

    @Override
    @Nullable
    public byte[] decryptKey(@Nonnull CustodianMappingEncrypted custodianMapping) {
        try {
            byte[] encryptedKey = custodianMapping.getCustodianKey();
            // A mapping without a custodian key yields null instead of an error.
            if (encryptedKey == null) {
                // no custodian key
                return null;
            }
            return crypt.eciesDecrypt(getPrivateRC(), encryptedKey);
        } catch (GeneralSecurityException e) {
            // Crypto failures are rethrown unchecked as BadStateException.
            throw new BadStateException(e);
        }
    }

    @Override
    public void encryptKey(@Nonnull CustodianMappingEncrypted custodianMapping, @Nonnull byte[] key,
            @Nullable Participant ignored) {
        try {
            // The recipient always comes from the login state, and the participant argument is not
            // used: a custodian client's login encrypts for its custodian, any other login for
            // itself. A missing public RC fails explicitly instead of encrypting.
            ECPublicKey receiverPK = getCustodianPublicRC() != null ? getCustodianPublicRC() : getLoginState().getPublicRC();
            if (receiverPK == null) {
                throw new BadStateException("Custodian Public Root Credential is missing.");
            }
            byte[] encryptedKey = crypt.eciesEncrypt(receiverPK, key);
            custodianMapping.setCustodianKey(encryptedKey);
        } catch (GeneralSecurityException e) {
            throw new BadStateException(e);
        }
    }

    /**
     * Returns null when there is no login state.
     */
    protected ECPublicKey getCustodianPublicRC() {
        return getLoginState() != null ? getLoginState().getCustodianPublicRC() : null;
    }

    @Override
    @Nullable
    public byte[] getPayload(@Nonnull CustodianMappingEncrypted custodianMapping) {
        return custodianMapping.getPayload();
    }

    /**
     * Custodian mappings carry no pseudonym, so nothing is stored.
     */
    @Override
    public void setPatientPseudonym(@Nonnull CustodianMappingEncrypted domain, @Nullable byte[] patientPseudonym) {
        // not needed
    }

    @Override
    public void setPayload(@Nonnull CustodianMappingEncrypted custodianMapping, @Nonnull byte[] payload) {
        custodianMapping.setPayload(payload);
    }
}
