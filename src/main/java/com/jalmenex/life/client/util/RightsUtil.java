package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.medicaldata.dto.InsertRight;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.exceptions.ParticipantNotFoundException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

/**
 * Builds signed rights in which the logged-in participant is both owner and issuer.
 */
public class RightsUtil
{
    private final Shell        shell;

    private final CryptoEngine crypt;

    /**
     * Constructs a new instance.
     * @param shell the shell
     */
    public RightsUtil(
            @Nonnull final Shell shell )
    {
        this.shell = shell;
        crypt = CryptoEngine.getSoftwareCrypt();
    }

    /**
     * Prepares a classification right.
     * @param recipientId the ID of the recipient to grant access rights to
     * @param classificationKey the key of the classification yet to share with this recipient
     * @return a signed object
     * @throws GeneralSecurityException if signing data failed
     */
    @SuppressWarnings("boxing")
    public ClassificationRight prepareClassificationRight(
            @Nonnull final String recipientId,
            @Nonnull final byte[] classificationKey )
            throws GeneralSecurityException
    {
        final String owner = shell.getLoginState().getParticipantId();
        final Participant p;
        try
        {
            // An unknown recipient is rethrown as BadArgumentException, keeping the original as
            // its cause.
            p = shell.getParticipantService().getParticipant( recipientId );
        }
        catch (final ParticipantNotFoundException e)
        {
            throw new BadArgumentException( e.getMessage(), e );
        }
        final ClassificationRight newRight = new ClassificationRight();
        newRight.setIssuer( owner );
        newRight.setOwner( owner );
        newRight.setRecipient( recipientId );
        // The key is encrypted for the recipient participant, so only that participant can read
        // the data.
        newRight.setData( KeyHandler.encryptForParticipant( p, classificationKey ) );
        final ECPrivateKey privateKey = shell.getLoginState().getCredentialKey();
        // The signature is made with the login credential key over the plain classification key,
        // not over the encrypted data. The algorithm is taken from the key itself.
        newRight.setSignature( crypt.sign( privateKey.getAlgorithm(),
                privateKey, classificationKey ) );
        newRight.setSignatureCredentials( shell.getLoginState().getCredentialId() );
        return newRight;
    }

    /**
     * Prepares an inserting right.
     * @param toParticipant the ID of the participant to grant access rights to
     * @param from a time point when the access can begin
     * @param until a time point when the access must expire
     * @param credentialKey the credential key the right is assigned to
     * @return a signed object
     * @throws GeneralSecurityException if signing data failed
     */
    public InsertRight prepareInsertRight(
            @Nonnull final String toParticipant,
            @Nonnull final DateTime from,
            @Nonnull final DateTime until,
            @Nonnull final ECPrivateKey credentialKey )
            throws GeneralSecurityException
    {
        final String owner = shell.getLoginState().getParticipantId();
        final InsertRight insertRight = new InsertRight();
        insertRight.setOwner( owner );
        insertRight.setIssuer( owner );
        insertRight.setRecipient( toParticipant );
        insertRight.setValidFrom( from );
        insertRight.setValidUntil( until );
        final String algorithm = credentialKey.getAlgorithm();
        // Every field is set before the raw data is taken, so the signed message reflects them
        // all.
        final byte[] message = insertRight.toRawData();
        insertRight.setSignature( crypt.sign( algorithm, credentialKey, message ) );
        // The credential id always comes from the login state, whichever key the caller passed in.
        insertRight.setSignatureCredentials( shell.getLoginState().getCredentialId() );
        return insertRight;
    }
}
