/*
 * Tests practice groups end to end: logged-in practices sign a join together and so create a new
 * parent practice, after which each child can open a shell logged in as that parent. The parent's
 * group service then admits further children by their signed tokens, removes children and disbands
 * the group. Helpers register new practices under unique names and log them in through other test
 * classes, so each test starts from practices that belong to no group. group() is the shared
 * setup, and the config it returns names the parent's participant id in getPracticeGroup().
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.practice.dto.SignedChildJoinToken;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Practice groups: a parent practice made from signing children, joining, shrinking, dissolving, the parent shell. */
class PracticeGroupJobsTest extends StandInTest {

    /**
     * Each call registers a new practice under a unique name, so tests never share group
     * membership.
     */
    static PrivateCredential newPractice() {
        return RegistrationJobsTest.registerPractice(uniqueName("practice"));
    }

    static Shell login(PrivateCredential credential) throws Exception {
        return PatientManagementJobsTest.login(credential);
    }

    /**
     * This participant id is the form the group config lists among its children.
     */
    static String id(PrivateCredential credential) {
        return credential.getPublicCredential().getParticipant();
    }

    /**
     * Only the name is set, and it is unique per call, so each group gets its own parent.
     */
    static Practice parentPractice() {
        Practice parent = new Practice();
        parent.setName(uniqueName("group"));
        return parent;
    }

    /** A group made by two children; answers its config. */
    static PracticeGroupConfig group(PrivateCredential first, PrivateCredential second) throws Exception {
        // The first child's shell makes the call and both children's group services are passed, so
        // both sign the join in one step.
        Shell one = login(first);
        return one.getLifeClientPracticeGroupService().signedJoinWithParentCreation(parentPractice(),
                List.of(one.getClientPracticeGroupService(), login(second).getClientPracticeGroupService()));
    }

    @Test
    void twoChildrenFormAGroupUnderANewParentWhoseShellTheyOpen() throws Exception {
        PrivateCredential first = newPractice();
        PrivateCredential second = newPractice();
        PracticeGroupConfig config = group(first, second);
        assertEquals(Set.of(id(first), id(second)), Set.copyOf(config.getChildren()));
        String parentId = config.getPracticeGroup();
        Shell child = login(second);
        // The membership lookup names the new parent even from a shell logged in after the group
        // was formed.
        assertEquals(parentId, child.getClientPracticeGroupService().findByParticipantId(id(second)).getPracticeGroup());
        // The parent is looked up by its id through the child's practice proxy, and visibility is
        // checked with the internal id that lookup returns.
        assertTrue(child.getBackendProxyFactory().createProxy("Practice", com.jalmenex.life.practice.api.PracticeService.class)
                .isVisible(child.getBackendProxyFactory().createProxy("Practice", com.jalmenex.life.practice.api.PracticeService.class)
                        .getByCgmUid(parentId).getId()));
        // a child logged in afresh opens the parent's shell with the key the parent shared
        assertEquals(parentId, child.getPracticeGroupParentShell().getLoginState().getParticipantId());

        // A single child is refused with BadArgumentException, and the null lookup afterwards
        // shows the refused call left no membership behind.
        Shell lone = login(newPractice());
        assertThrows(BadArgumentException.class, () -> lone.getLifeClientPracticeGroupService()
                .signedJoinWithParentCreation(parentPractice(), List.of(lone.getClientPracticeGroupService())));
        assertNull(lone.getClientPracticeGroupService().findByParticipantId(lone.getLoginState().getParticipantId()));
    }

    @Test
    void parentJoinsShrinksAndDissolvesItsGroup() throws Exception {
        PrivateCredential first = newPractice();
        PracticeGroupConfig config = group(first, newPractice());
        String parentId = config.getPracticeGroup();
        // The parent's own group service is reached through a child's parent shell; join and
        // removal go through it.
        PracticeGroupService parent = login(first).getPracticeGroupParentShell().getClientPracticeGroupService();

        PrivateCredential third = newPractice();
        Shell thirdShell = login(third);
        // The third practice signs a join for this parent but is not a member until the parent
        // uses the token.
        SignedChildJoinToken token = thirdShell.getClientPracticeGroupService().signJoin(parentId);
        // only the parent joins, and only children that signed
        assertThrows(NotAuthorizedException.class, () -> thirdShell.getClientPracticeGroupService().join(List.of(token)));
        // The token is signed by the third practice and then has its child id replaced by another
        // practice's id, so signer and child no longer match and join refuses it.
        SignedChildJoinToken forged = thirdShell.getClientPracticeGroupService().signJoin(parentId);
        forged.setChildCgmId(id(newPractice()));
        assertThrows(BadArgumentException.class, () -> parent.join(List.of(forged)));
        // Two founding children plus the third give 3.
        assertEquals(3, parent.join(List.of(token)).getChildren().size());
        assertEquals(parentId, login(third).getPracticeGroupParentShell().getLoginState().getParticipantId());

        // Removing the third leaves the original 2; the removed practice loses its membership, and
        // opening a parent shell for it then throws IllegalStateException.
        assertEquals(2, parent.removeChildren(Set.of(id(third))).getChildren().size());
        assertNull(thirdShell.getClientPracticeGroupService().findByParticipantId(id(third)));
        assertThrows(IllegalStateException.class, () -> login(third).getPracticeGroupParentShell());
        // The parent is not one of its children, so removing it is a bad argument.
        assertThrows(BadArgumentException.class, () -> parent.removeChildren(Set.of(parentId)));

        // After disband even the founding child has no membership.
        parent.disband();
        assertNull(thirdShell.getClientPracticeGroupService().findByParticipantId(id(first)));
    }
}
