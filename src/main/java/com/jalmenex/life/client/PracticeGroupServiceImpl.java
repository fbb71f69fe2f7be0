package com.jalmenex.life.client;

import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.practice.dto.SignedChildJoinToken;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Client-side practice groups. A child signs a join token, and the logged-in parent submits the
 * tokens. Each newly joined child then receives the parent's credential key as a "SoftwareKey"
 * secret, which is deleted again when the child is removed or the group is disbanded.
 */
public class PracticeGroupServiceImpl implements PracticeGroupService {

    private final Shell shell;

    private final com.jalmenex.life.practice.api.PracticeGroupService platformPracticeGroupService;

    public PracticeGroupServiceImpl(Shell shell, com.jalmenex.life.practice.api.PracticeGroupService platformService) {
        this.shell = shell;
        platformPracticeGroupService = platformService;
    }

    @Override
    public String getServiceName() {
        return "PracticeGroupService";
    }

    /**
     * Fetches the practice group configuration for a given participant.
     *
     * @param participantId the id of the participant
     * @return the practice group configuration for this participant
     */
    @Override
    @Nullable
    public PracticeGroupConfig findByParticipantId(@Nonnull String participantId) {
        LifePreconditions.checkNotNullOrEmpty(participantId, "participantId must be set.");

        return platformPracticeGroupService.findPracticeGroupConfig(participantId, true);
    }

    /**
     * Creates a signed child join token for the currently logged in child and the provided parent.
     *
     * @param parentCgmId the id of the parent
     * @return signed token used to proof the child's consent to join the parent's practice group
     */
    @Nonnull
    @Override
    public SignedChildJoinToken signJoin(String parentCgmId) {
        // The signer is the logged-in child, using its private key's own algorithm. The signed
        // bytes include the token's timestamp and both ids, so none of them may change after
        // signing.
        String currentCgmId = shell.getLoginState().getParticipantId();

        SignedChildJoinToken result = new SignedChildJoinToken(parentCgmId, currentCgmId);
        try {
            byte[] signature = CryptoEngine.getInstance()
                    .sign(shell.getLoginState().getPrivateRC().getAlgorithm(),
                            shell.getLoginState().getPrivateRC(),
                            getSignatureData(result));

            result.setChildSignature(signature);
        } catch (GeneralSecurityException e) {
            throw new BadStateException("Unable to sign data", e);
        }

        return result;
    }

    /**
     * Joins children into the practice group of the given parent. Parent and at least one child have to be provided.
     * Children that are already members of the parent's practice group are skipped.
     * <p/>
     * This will succeed only if the logged in participant is actually the parent of the practice group.
     *
     * @param tokens a collection of signed child join tokens for the same parent
     * @return the updated practice group config
     * @throws AuthenticationException if the logged in participant is not the parent of the updated practice group
     */
    @Override
    @Nonnull
    public PracticeGroupConfig join(@Nonnull Collection<SignedChildJoinToken> tokens) throws AuthenticationException {
        // Checks run in order: non-empty, no null tokens, parent taken from the first token, the
        // same parent in every token, children non-empty and not the parent, and finally the
        // logged-in user must be that parent.
        if (CollectionUtils.isEmpty(tokens)) {
            throw new BadArgumentException("To form or update a practice group, at least one child must be provided.");
        }

        for (SignedChildJoinToken token : tokens) {
            if (token == null) {
                throw new BadArgumentException("null join token");
            }
        }

        String parentCgmId = tokens.iterator().next().getParentCgmId();
        if (parentCgmId == null) {
            throw new BadArgumentException("ParentId in the tokens must not be null");
        }
        Set<String> childCgmIds = new HashSet<>();
        for (SignedChildJoinToken token : tokens) {
            // Duplicate child ids collapse in the set, but the token collection keeps duplicates.
            childCgmIds.add(token.getChildCgmId());

            if (! parentCgmId.equals(token.getParentCgmId())) {
                throw new BadArgumentException("Invalid join token " + token.getParentCgmId() + ": different parents");
            }
        }
        validateChildrenIds(parentCgmId, childCgmIds);
        validateLoginState(parentCgmId);

        PracticeGroupConfig practiceGroupConfig  = findByParticipantId(parentCgmId);
        Collection<SignedChildJoinToken> tokensToJoin;
        // Existing members are removed from both the id set and the token list, so repeated calls
        // only send tokens and share secrets for new children. If no config exists, all tokens are
        // sent.
        if (practiceGroupConfig != null && practiceGroupConfig.getChildren() != null) {
            // filter out any pre-existing children from previous join calls
            childCgmIds.removeAll(practiceGroupConfig.getChildren());

            tokensToJoin = new ArrayList<>();
            for (SignedChildJoinToken token : tokens) {
                if (! practiceGroupConfig.getChildren().contains(token.getChildCgmId())) {
                    tokensToJoin.add(token);
                }
            }
        } else {
            tokensToJoin = tokens;
        }

        // Also fails when every child is already a member.
        if (childCgmIds.isEmpty()) {
            throw new BadArgumentException("To form or update a practice group, at least one child must be provided.");
        }

        PracticeGroupConfig updatedPracticeGroupConfig = platformPracticeGroupService.joinWithTokens(tokensToJoin);

        // Secrets are stored only after the platform join returns, and only for children added by
        // this call.
        storeParticipantSecretsForChildren(childCgmIds, updatedPracticeGroupConfig);

        return updatedPracticeGroupConfig;
    }

    /**
     * Disbands the practice group of the logged in parent and removes the secrets shared with its children.
     * Only a parent can disband the practice group.
     */
    @Override
    public void disband() {
        String parentId = shell.getLoginState().getParticipantId();
        PracticeGroupConfig practiceGroupToUpdate = shell.getClientPracticeGroupService().findByParticipantId(parentId);

        // Only the participant whose id equals the group's practice group id may disband it.
        if (practiceGroupToUpdate == null || ! parentId.equals(practiceGroupToUpdate.getPracticeGroup())) {
            throw new BadStateException("The logged in user is not a parent of a practice group. Nothing to disband.");
        }

        if (practiceGroupToUpdate.getChildren() == null) {
            throw new BadStateException("The practice group has no children to remove.");
        }

        // disbanding the practice group, since a parent is existent
        platformPracticeGroupService.disband();

        // remove the key for the children for all affected children
        for (String childId : practiceGroupToUpdate.getChildren()) {
            // Runs after the platform disband, so if that call throws the secrets remain.
            shell.getParticipantSecretService().deleteSecretForRecipient("SoftwareKey", childId);
        }
    }

    /**
     * Removes children from a practice group.
     *
     * @param childrenCgmIds the children that should be removed
     * @return the updated practice group config
     * @throws BadArgumentException if the practice groups parent should be removed
     */
    @Nonnull
    @Override
    public PracticeGroupConfig removeChildren(@Nonnull Set<String> childrenCgmIds) {
        LifePreconditions.checkNotNullOrEmpty(childrenCgmIds, "childrenCgmIds must be set.");

        for (String childCgmId : childrenCgmIds) {
            LifePreconditions.checkNotNullOrEmpty(childCgmId, "childrenCgmIds must be valid UUIDs");
        }

        // Secrets are deleted below for every requested id, whether or not it was a member.
        if (childrenCgmIds.contains(shell.getLoginState().getParticipantId())) {
            throw new BadArgumentException("The practice group parent cannot remove itself.");
        }

        PracticeGroupConfig updatedPracticeGroupConfig = platformPracticeGroupService.removeChildren(childrenCgmIds);

        // remove the key for the children for all affected children
        for (String childId : childrenCgmIds) {
            shell.getParticipantSecretService().deleteSecretForRecipient("SoftwareKey", childId);
        }

        return updatedPracticeGroupConfig;
    }

    private void validateChildrenIds(String parentCgmId, Set<String> childrenCgmIds) {
        LifePreconditions.checkNotNullOrEmpty(childrenCgmIds, "childrenCgmIds must be set.");

        for (String childCgmId : childrenCgmIds) {
            LifePreconditions.checkNotNullOrEmpty(childCgmId, "childrenCgmIds must be valid UUIDs");
        }

        if (childrenCgmIds.contains(parentCgmId)) {
            throw new BadArgumentException("The parent cgmId and list of child cgmIds must be disjoint.");
        }
    }

    private void storeParticipantSecretsForChildren(Set<String> childIdsToAdd, PracticeGroupConfig updatedPracticeGroupConfig) throws AuthenticationException {
        // The group must belong to the logged-in participant. Otherwise no secrets are stored,
        // although the platform join has already run.
        if (!shell.getLoginState().getParticipantId().equals(updatedPracticeGroupConfig.getPracticeGroup())) {
            throw new AuthenticationException("The current user is not permitted to perform this action.");
        }

        // share the parent's credential key with each new child
        byte[] parentPrivateKey = shell.getLoginState().getCredentialKey().getEncoded();
        // Every child receives the same encoded credential key bytes.
        for (String childCgmId : childIdsToAdd) {
            shell.getParticipantSecretService().storeParticipantSecret("SoftwareKey", childCgmId, parentPrivateKey);
        }
    }

    private void validateLoginState(String practiceGroupCgmId) {
        // the user that wants to join the practice group needs to be logged in as the designated practice group
        String loggedInParticipant = shell.getLoginState().getParticipantId();
        if (! loggedInParticipant.equals(practiceGroupCgmId)) {
            throw new NotAuthorizedException("To join practice groups, the provided parent practice must be logged in.");
        }
    }

    private static byte[] getSignatureData(SignedChildJoinToken token) {
        // Format is "<ISO timestamp>:<parentId>:<childId>" in UTF-8, and a verifier must rebuild
        // exactly this string.
        String tokenStr = token.getTimestamp().toString(ISODateTimeFormat.dateTime()) + ":" + token.getParentCgmId() + ":" + token.getChildCgmId();
        return tokenStr.getBytes(Charset.forName("utf-8"));
    }

}
