// Stand-in for the platform's backend: Practice PracticeGroupService (a parent practice and its children).
package standin.practice;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.pki.dto.Credential;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.practice.api.PracticeGroupService;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.practice.dto.PracticeGroupConfig;
import com.jalmenex.life.practice.dto.SignedChildJoinToken;
import com.jalmenex.life.security.exceptions.ClaimExistsException;
import org.joda.time.format.ISODateTimeFormat;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Groups by parent id; a practice is in one group at most. */
public class PracticeGroupServiceStandIn extends StandIn<PracticeGroupService> {

    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

    /** The parent of the participant's group (itself if it is the parent), or null. */
    public String parentOf(String participantId) {
        if (groups.containsKey(participantId)) {
            return participantId;
        }
        return groups.entrySet().stream().filter(e -> e.getValue().contains(participantId)).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    /** The group the participant is parent or child of, or null. */
    public PracticeGroupConfig findPracticeGroupConfig(String participantId, boolean includeChildren) {
        String parent = parentOf(participantId);
        return parent == null ? null : config(parent, includeChildren);
    }

    private PracticeGroupConfig config(String parent, boolean includeChildren) {
        PracticeGroupConfig config = new PracticeGroupConfig();
        config.setPracticeGroup(parent);
        config.setChildren(includeChildren ? new ArrayList<>(groups.getOrDefault(parent, Set.of())) : List.of());
        return config;
    }

    /** The logged-in parent takes in the children whose signed consent names it. */
    public PracticeGroupConfig joinWithTokens(Collection<SignedChildJoinToken> tokens) {
        String me = me();
        AccountServiceStandIn accounts = server.standIn(AccountServiceStandIn.class);
        for (SignedChildJoinToken t : tokens) {
            if (!me.equals(t.getParentCgmId())) {
                throw new NotAuthorizedException("only the parent joins children");
            }
            String other = parentOf(t.getChildCgmId());
            if (other != null && !other.equals(me) || groups.containsKey(t.getChildCgmId())) {
                throw new BadStateException("already in another practice group: " + t.getChildCgmId());
            }
            AccountServiceStandIn.Account child = accounts.account(t.getChildCgmId());
            if (child == null || !signed(child.participant, t)) {
                throw new BadArgumentException("join token not signed by its child " + t.getChildCgmId());
            }
        }
        Set<String> children = groups.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet());
        tokens.forEach(t -> children.add(t.getChildCgmId()));
        return config(me, true);
    }

    private static boolean signed(Participant child, SignedChildJoinToken t) {
        String data = t.getTimestamp().toString(ISODateTimeFormat.dateTime()) + ":" + t.getParentCgmId() + ":"
                + t.getChildCgmId();
        try {
            return CryptoEngine.getSoftwareCrypt().verify(t.getChildSignature(), "EC",
                    CryptoEngine.createKeySpec(child.getPublicKey(), child.getPublicKeyFormat()),
                    data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** The parent lets children go; a group left without children is dissolved. */
    public PracticeGroupConfig removeChildren(Set<String> childrenCgmIds) {
        String me = me();
        Set<String> children = groups.get(me);
        if (children == null) {
            throw new NotAuthorizedException("not the parent of a practice group");
        }
        children.removeAll(childrenCgmIds);
        PracticeGroupConfig config = config(me, true);
        if (children.isEmpty()) {
            groups.remove(me);
        }
        return config;
    }

    public void disband() {
        if (groups.remove(me()) == null) {
            throw new NotAuthorizedException("not the parent of a practice group");
        }
    }

    /** A logged-in practice registers a new parent practice with its participant and software-key credential. */
    public String createPracticeGroupParentWithCredentials(Practice practice, Participant participant,
            Credential credential) throws ClaimExistsException {
        me();
        AccountServiceStandIn.Account account = server.standIn(AccountServiceStandIn.class)
                .registerOrganization(practice, participant, List.of(credential));
        server.standIn(PracticeServiceStandIn.class).add(practice);
        return account.participant.getId();
    }
}
