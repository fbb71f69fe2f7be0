/*
 * Declares the practice group contract: finding a group's config by participant id, signing a join
 * token from a parent id, joining with signed tokens, disbanding, and removing children by id. It
 * extends ChildJoinOperationSigner and LifeService.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.practice.dto.SignedChildJoinToken;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import java.util.Collection;
import java.util.Set;

public interface PracticeGroupService extends ChildJoinOperationSigner, LifeService {
    PracticeGroupConfig findByParticipantId(String participantId);
    SignedChildJoinToken signJoin(String parentCgmId);
    /**
     * This is the only method here that declares AuthenticationException.
     */
    PracticeGroupConfig join(Collection<SignedChildJoinToken> tokens) throws AuthenticationException;
    void disband();
    PracticeGroupConfig removeChildren(Set<String> childrenCgmIds);
}
