// Stand-in for the platform's backend: Invoice AccessControlService (standing rights, access rights, ident hashes).
package standin.invoice;

import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.invoice.api.AccessControlService;
import com.jalmenex.life.invoice.dto.AccessControlRight;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.AccessRight;
import com.jalmenex.life.invoice.dto.IdentHashCgmUidPair;
import com.jalmenex.life.invoice.dto.IdentHashChange;
import com.jalmenex.life.invoice.dto.IdentHashChangeType;
import com.jalmenex.life.invoice.dto.IdentHashesDeltaResult;
import com.jalmenex.life.participant.helper.IdentHashHelper;
import org.joda.time.DateTime;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessControlServiceStandIn extends StandIn<AccessControlService> {

    private String who() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }

    private final List<AccessControlRight> rights = new CopyOnWriteArrayList<>();
    private final List<AccessRight> accessRights = new CopyOnWriteArrayList<>();
    /** Institution (recipient) -> owner -> download URL of the consent: the signed right as given. */
    private final Map<String, Map<String, String>> consents = new ConcurrentHashMap<>();

    private AccountServiceStandIn accounts() {
        return server.standIn(AccountServiceStandIn.class);
    }


    private static boolean valid(DateTime from, DateTime until) {
        DateTime now = DateTime.now();
        return (from == null || !from.isAfter(now)) && (until == null || until.isAfter(now));
    }

    /** The valid rights of that type and owner. */
    List<AccessControlRight> valid(AccessControlType type, String ownerId) {
        return rights.stream().filter(r -> r.getType() == type && r.getOwnerId().equals(ownerId)
                && valid(r.getValidFrom(), r.getValidUntil())).toList();
    }

    /** The key an access right gives the recipient for that object, or null. */
    byte[] keyFor(String recipientId, String objectId) {
        return accessRights.stream().filter(r -> r.getRecipientId().equals(recipientId)
                        && r.getObjectId().equals(objectId) && valid(r.getValidFrom(), r.getValidUntil()))
                .map(AccessRight::getEncryptionKey).findFirst().orElse(null);
    }

    /** Keeps the rights; the caller issues each, for itself as owner or (a custodian's) on a managed owner. */
    public void addAccessControlRights(Collection<AccessControlRight> added) {
        String me = who();
        for (AccessControlRight r : added) {
            if (!me.equals(r.getOwnerId()) && !me.equals(r.getIssuerId())) {
                throw new NotAuthorizedException("neither owner nor issuer of the right");
            }
        }
        for (AccessControlRight r : added) {
            rights.add(r);
            if (r.getRecipientId() != null) {
                consents.computeIfAbsent(r.getRecipientId(), k -> new ConcurrentHashMap<>())
                        .put(r.getOwnerId(), server.storeBlob(r.toRawData()));
            }
        }
    }

    /** Ends the stored rights matching the given ones (type, owner, recipient, start) at their new end. */
    public void revokeAccessControlRights(Collection<AccessControlRight> revoked) {
        String me = who();
        for (AccessControlRight r : revoked) {
            for (AccessControlRight s : rights) {
                if (s.getType() == r.getType() && s.getOwnerId().equals(r.getOwnerId())
                        && Objects.equals(s.getRecipientId(), r.getRecipientId())
                        && s.getValidFrom().isEqual(r.getValidFrom())
                        && (me.equals(s.getOwnerId()) || me.equals(s.getIssuerId()))) {
                    rights.set(rights.indexOf(s), r);
                }
            }
        }
    }

    public boolean hasAccessControlRight(AccessControlType type, String ownerId, String recipientId) {
        who();
        return valid(type, ownerId).stream().anyMatch(r -> Objects.equals(r.getRecipientId(), recipientId));
    }

    public List<AccessControlRight> getAccessControlRights(AccessControlType type, String recipientId) {
        who();
        return rights.stream().filter(r -> r.getType() == type && recipientId.equals(r.getRecipientId())
                && valid(r.getValidFrom(), r.getValidUntil())).toList();
    }

    public Map<String, Set<String>> getAccessControlRightsMapByOwners(AccessControlType type, List<String> ownerIds) {
        who();
        Map<String, Set<String>> result = new HashMap<>();
        for (String owner : ownerIds) {
            Set<String> recipients = new LinkedHashSet<>();
            valid(type, owner).forEach(r -> recipients.add(r.getRecipientId()));
            result.put(owner, recipients);
        }
        return result;
    }

    /** Owner -> recipient's user type -> the owner's valid rights of that type, for the user types asked (null: all). */
    public Map<String, Map<String, Collection<AccessControlRight>>> getUserTypeAccessControlRightsMapByOwners(
            AccessControlType type, Set<String> ownerIds, Set<String> userTypes) {
        who();
        Map<String, Map<String, Collection<AccessControlRight>>> result = new HashMap<>();
        for (String owner : ownerIds) {
            Map<String, Collection<AccessControlRight>> byType = new HashMap<>();
            for (AccessControlRight r : valid(type, owner)) {
                AccountServiceStandIn.Account a = accounts().account(r.getRecipientId());
                String userType = a == null ? null : a.userType.name();
                if (userTypes == null || userTypes.contains(userType)) {
                    byType.computeIfAbsent(userType, k -> new ArrayList<>()).add(r);
                }
            }
            result.put(owner, byType);
        }
        return result;
    }

    /** Keeps access rights the caller issues on objects it owns or created. */
    public void issueAccessRights(Collection<AccessRight> issued) {
        String me = who();
        for (AccessRight r : issued) {
            if (!me.equals(r.getIssuerId())) {
                throw new NotAuthorizedException("not the issuer of the access right");
            }
        }
        accessRights.addAll(issued);
    }

    /** The consent documents of the caller's rights to those institutions. */
    public List<String> getConsentPdfLinksForInstitutions(List<String> insuranceIds) {
        String me = who();
        return insuranceIds.stream().map(i -> consents.getOrDefault(i, Map.of()).get(me)).filter(Objects::nonNull)
                .toList();
    }

    /** Rights carry no id the platform hands out, so no consent is found by one. */
    public List<String> getConsentPdfLinksForRights(List<String> rightIds) {
        who();
        return List.of();
    }

    /** The ident hashes of owners who denied inserts (or ended an insert right) since startFrom, in one page. */
    public IdentHashesDeltaResult getIdentHashesDeltaByVersion(DateTime startFrom, String marker, String version) {
        who();
        Set<String> owners = new LinkedHashSet<>();
        for (AccessControlRight r : rights) {
            boolean denied = r.getType() == AccessControlType.DENY_INSERT && !r.getValidFrom().isBefore(startFrom);
            boolean ended = r.getType() == AccessControlType.INSERT && r.getValidUntil() != null
                    && !r.getValidUntil().isBefore(startFrom);
            if (denied || ended) {
                owners.add(r.getOwnerId());
            }
        }
        List<IdentHashChange> changes = new ArrayList<>();
        for (IdentHashCgmUidPair p : getIdentHashByCgmUids(owners, version)) {
            IdentHashChange c = new IdentHashChange();
            c.setIdentHash(p.getIdentHash());
            c.setChangeType(IdentHashChangeType.DENIED);
            changes.add(c);
        }
        IdentHashesDeltaResult result = new IdentHashesDeltaResult();
        result.setIdentHashChanges(changes);
        return result;
    }

    /** The ident hash of each participant with personal data. */
    public List<IdentHashCgmUidPair> getIdentHashByCgmUids(Set<String> cgmUids, String version) {
        who();
        List<IdentHashCgmUidPair> result = new ArrayList<>();
        for (String id : cgmUids) {
            AccountServiceStandIn.Account a = accounts().account(id);
            if (a != null && a.personalData != null) {
                IdentHashCgmUidPair p = new IdentHashCgmUidPair();
                p.setCgmUid(id);
                p.setIdentHash(IdentHashHelper.getIdentHash(a.personalData, null));
                result.add(p);
            }
        }
        return result;
    }
}
