/*
 * Creates, checks, lists and removes submission rights that let a delegatee submit on an owner's
 * behalf, with each right signed by the logged-in participant's private key before it goes to the
 * remote SubmissionRightsService. Creation fills a SubmissionRightEncrypted envelope, serialises
 * it through SubmissionRightToStringAdapter and stores the ECDSA signature on it. Reads fetch the
 * owner's rights by type and keep only entries whose owner matches and whose signature verifies
 * against that owner's public key, which is fetched from the participant service. Signing and
 * verifying both serialise through the same adapter, so every field it reads must be filled in
 * before signing.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.submission.SubmissionRight;
import com.jalmenex.life.client.data.submission.SubmissionType;
import com.jalmenex.life.client.util.SubmissionRightToStringAdapter;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.medicaldata.api.SubmissionRightsService;
import com.jalmenex.life.medicaldata.dto.SubmissionRightEncrypted;
import com.jalmenex.life.pki.dto.Participant;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

public class SubmissionRightServiceImpl implements SubmissionRightService {

    private final Shell shell;
    private final SubmissionRightsService submissionRightsService;
    /**
     * Software crypto engine, obtained once in the constructor and used both to sign new rights
     * and to verify fetched ones.
     */
    private final CryptoEngine crypt;

    public SubmissionRightServiceImpl(Shell shell, SubmissionRightsService submissionRightsService) {
        this.shell = shell;
        this.submissionRightsService = submissionRightsService;
        this.crypt = CryptoEngine.getSoftwareCrypt();
    }

    @Override
    public String createSubmissionRight(String delegatee, String recipient, DateTime validFrom, DateTime validUntil, SubmissionType submissionType) throws GeneralSecurityException {
        LifePreconditions.checkNotNull(delegatee, "Delegatee can't be null");
        LifePreconditions.checkNotNull(validFrom, "Start time for the delegate can't be null");
        LifePreconditions.checkNotNull(submissionType, "Mdo types can't be null or empty");

        // The owner is always the logged-in participant, never a caller argument, and the check
        // below rejects calls made before login; recipient and validUntil are not checked and may
        // be null.
        String participantId = shell.getLoginState().getParticipantId();
        LifePreconditions.checkNotNull(participantId, "Client must be logged in to create submission");

        SubmissionRightEncrypted submissionDelegate = new SubmissionRightEncrypted();
        submissionDelegate.setOwner(participantId);
        submissionDelegate.setDelegatee(delegatee);
        submissionDelegate.setRecipient(recipient);
        submissionDelegate.setSubmissionType(submissionType.name());
        submissionDelegate.setValidFrom(validFrom);
        submissionDelegate.setValidUntil(validUntil);

        // The signature covers what the adapter serialises from the fields set above and is
        // attached only afterwards, so changing any of those fields after this line would make
        // verification fail on later reads.
        byte[] sig = crypt.ecdsaSign(shell.getLoginState().getPrivateRC(), new byte[][]{new SubmissionRightToStringAdapter(submissionDelegate).asBytes()});
        submissionDelegate.setSignature(sig);

        // The string the remote service returns for the stored right is passed straight back to
        // the caller.
        return submissionRightsService.createSubmissionRight(submissionDelegate);
    }

    @Override
    public void removeSubmissionRight(String delegationId) {
        LifePreconditions.checkNotNull(delegationId, "delegationId can't be null");
        submissionRightsService.removeSubmissionRight(delegationId);
    }

    @Override
    public boolean hasRight(String owner, SubmissionType submissionType) {
        LifePreconditions.checkNotNull(submissionType, "SubmissionType may not be null");

        // The query is already keyed by owner and type, yet each entry is re-checked here: the
        // owner must match exactly and the signature must verify. Because the owner comparison
        // comes first, a mismatched entry never triggers a participant lookup.
        List<SubmissionRightEncrypted> delegations = submissionRightsService.getAssignedSubmissionRightsByOwner(owner, submissionType.name());
        for (SubmissionRightEncrypted delegation : delegations) {
            if (Objects.equals(owner, delegation.getOwner()) && verifySignature(delegation)) {
                return true;
            }
        }
        // False both for an empty result and when no entry passes both checks.
        return false;
    }

    @Override
    public List<SubmissionRight> getRights(String owner, SubmissionType submissionType) {
        LifePreconditions.checkNotNull(submissionType, "MdoType may not be null");
        // Same filter as hasRight, but every passing entry is collected instead of stopping at the
        // first; an empty list means none passed.
        List<SubmissionRightEncrypted> delegations = submissionRightsService.getAssignedSubmissionRightsByOwner(owner, submissionType.name());
        List<SubmissionRight> result = new ArrayList<>();
        for (SubmissionRightEncrypted delegation : delegations) {
            if (Objects.equals(owner, delegation.getOwner()) && verifySignature(delegation)) {
                SubmissionRight submissionRight = map(delegation);
                result.add(submissionRight);
            }
        }
        return result;
    }

    @Override
    public void removeSubmissionRightForDelegatee(String delegatee, SubmissionType submissionType) {
        LifePreconditions.checkNotNull(submissionType, "MdoType may not be null");
        // Fetches the delegatee's rights of every type, filters by type here and deletes each
        // match by id, one remote call per right.
        List<SubmissionRightEncrypted> delegations = submissionRightsService.getAssignedSubmissionRightsForDelegatee(delegatee);
        for (SubmissionRightEncrypted delegation : delegations) {
            // Compares the stored type string with the enum's name(), the same form
            // createSubmissionRight stores.
            if (delegation.getSubmissionType().equals(submissionType.name())) {
                submissionRightsService.removeSubmissionRight(delegation.getId());
            }
        }
    }

    /**
     * Looks up the owner named inside the delegation, rebuilds an EC public key from that
     * participant's key bytes and format, and checks the stored signature over the adapter bytes.
     * Key or signature errors are printed and turn into false, so callers simply skip that right.
     */
    private Boolean verifySignature(SubmissionRightEncrypted submissionDelegation) {
        try {
            Participant owner = shell.getParticipantService().getParticipant(submissionDelegation.getOwner());
            ECPublicKey publicKey = (ECPublicKey) crypt.createPublicKey("EC", CryptoEngine.createKeySpec(owner.getPublicKey(), owner.getPublicKeyFormat()));
            byte[] sig = submissionDelegation.getSignature();
            return crypt.ecdsaVerify(sig, publicKey, new byte[][]{new SubmissionRightToStringAdapter(submissionDelegation).asBytes()});
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the readable fields only; id and signature are not carried over, and the submission
     * type stays a string.
     */
    private SubmissionRight map(SubmissionRightEncrypted encrypted) {
        SubmissionRight submissionRight = new SubmissionRight();
        submissionRight.setOwner(encrypted.getOwner());
        submissionRight.setDelegatee(encrypted.getDelegatee());
        submissionRight.setRecipient(encrypted.getRecipient());
        submissionRight.setValidFrom(encrypted.getValidFrom());
        submissionRight.setValidUntil(encrypted.getValidUntil());
        submissionRight.setSubmissionType(encrypted.getSubmissionType());
        return submissionRight;
    }

    @Override
    public String getServiceName() {
        return "LegacySubmissionRightService";
    }
}
