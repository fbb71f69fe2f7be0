/*
 * Declares a signed join of child signers to a practice group with a given parent practice,
 * returning the group config and possibly throwing AuthenticationException.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import java.util.Collection;

public interface LifeClientPracticeGroupService extends LifeService {
    PracticeGroupConfig signedJoinWithParentCreation(Practice parentPractice, Collection<? extends ChildJoinOperationSigner> signingChildren) throws AuthenticationException;
}
