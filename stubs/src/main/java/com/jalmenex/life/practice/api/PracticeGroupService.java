// Stand-in for the platform's API: practice group backend service.
package com.jalmenex.life.practice.api;

import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.practice.dto.SignedChildJoinToken;
import java.util.Collection;
import java.util.Set;

public interface PracticeGroupService {
    /** The group the participant belongs to (as parent or child), or null. */
    PracticeGroupConfig findPracticeGroupConfig(String participantId, boolean includeChildren);

    PracticeGroupConfig joinWithTokens(Collection<SignedChildJoinToken> tokens);

    PracticeGroupConfig removeChildren(Set<String> childrenCgmIds);

    void disband();

    /** Creates the parent participant, its credential and practice; returns the parent's id. */
    String createPracticeGroupParentWithCredentials(Practice practice, Participant participant, Credential credential);
}
