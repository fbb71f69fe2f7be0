// Stand-in for the platform's backend: MedicalData RightsService (classification, insert and access rights, privacy).
package standin.medicaldata;

import com.jalmenex.life.common.dto.GrantedRight;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.ClassificationRight;
import com.jalmenex.life.medicaldata.dto.InsertRight;
import com.jalmenex.life.medicaldata.dto.Privacy;
import org.joda.time.DateTime;
import standin.StandIn;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class RightsServiceStandIn extends StandIn<RightsService> {

    private final List<ClassificationRight> classificationRights = new CopyOnWriteArrayList<>();
    private final List<InsertRight> insertRights = new CopyOnWriteArrayList<>();
    /** Access rights: sourceOwner may read targetMdo of targetOwner; without targetMdo a "take" right (future data). */
    private final List<AccessRight> accessRights = new CopyOnWriteArrayList<>();
    /** Privacy by "mdoId/recipient" ("mdoId/" for all recipients). */
    private final Map<String, Privacy> privacy = new ConcurrentHashMap<>();

    /** A right on an owner's classification key replaces the recipient's older one (e.g. for its new key). */
    public void addClassificationRights(Collection<ClassificationRight> rights) {
        for (ClassificationRight r : rights) {
            classificationRights.removeIf(o -> Objects.equals(r.getOwner(), o.getOwner())
                    && Objects.equals(r.getRecipient(), o.getRecipient()));
            classificationRights.add(r);
        }
    }

    /** Drops the rights on that owner's classification key (its key was replaced) and answers them. */
    public List<ClassificationRight> removeClassificationRights(String owner) {
        List<ClassificationRight> removed = classificationRights.stream().filter(r -> owner.equals(r.getOwner())).toList();
        classificationRights.removeAll(removed);
        return removed;
    }

    /** The rights on the owners' classification keys; with forCurrentUser only those whose recipient is the caller. */
    public List<ClassificationRight> getClassificationRights(List<String> owners, boolean forCurrentUser) {
        String me = MedicalDataServiceStandIn.caller();
        return classificationRights.stream()
                .filter(r -> owners.contains(r.getOwner()) && (!forCurrentUser || r.getRecipient().equals(me)))
                .toList();
    }

    public void addAccessRights(InsertRight insertRight, ClassificationRight classificationRight) {
        insertRights.add(insertRight);
        if (classificationRight != null) {
            addClassificationRights(List.of(classificationRight));
        }
    }

    public void addLegacyRights(Collection<AccessRight> rights) {
        for (AccessRight r : rights) {
            if (r.getCreatedOn() == null) {
                r.setCreatedOn(DateTime.now());
            }
            // a right on an MDO replaces the recipient's older one on it (restored with its new key)
            accessRights.removeIf(o -> r.getTargetMdo() != null && r.getTargetMdo().equals(o.getTargetMdo())
                    && Objects.equals(r.getSourceOwner(), o.getSourceOwner()));
            accessRights.add(r);
        }
    }

    public Collection<AccessRight> getAccessRightsForRecipient(String recipientId, DateTime at) {
        String me = MedicalDataServiceStandIn.caller();
        return accessRights.stream().filter(r -> me.equals(r.getTargetOwner()) && recipientId.equals(r.getSourceOwner())
                && r.getTargetMdo() != null && valid(r.getValidFrom(), r.getValidUntil(), at)).toList();
    }

    public Set<String> getAllRecipientsOfSharedMedicalData() {
        String me = MedicalDataServiceStandIn.caller();
        return accessRights.stream().filter(r -> me.equals(r.getTargetOwner()) && r.getTargetMdo() != null)
                .map(AccessRight::getSourceOwner).collect(Collectors.toSet());
    }

    public Collection<GrantedRight> getGrantedRightsByOwner(String ownerId) {
        return granted(r -> ownerId.equals(r.getTargetOwner()));
    }

    public Collection<GrantedRight> getGrantedRightsByRecipient(String recipientId) {
        return granted(r -> recipientId.equals(r.getSourceOwner()));
    }

    private Collection<GrantedRight> granted(java.util.function.Predicate<AccessRight> which) {
        return accessRights.stream().filter(which).filter(r -> valid(r.getValidFrom(), r.getValidUntil(), null))
                .map(r -> {
                    GrantedRight g = new GrantedRight();
                    g.setObjectId(r.getTargetMdo());
                    g.setOwnerId(r.getTargetOwner());
                    g.setRecipientId(r.getSourceOwner());
                    return g;
                }).toList();
    }

    public boolean hasInsertRight(String ownerId, String recipientId) {
        return insertRights.stream().anyMatch(r -> ownerId.equals(r.getOwner()) && recipientId.equals(r.getRecipient())
                && valid(r.getValidFrom(), r.getValidUntil(), null));
    }

    public Collection<String> revokeLegacyRights(String recipientId, Collection<String> mdoIds) {
        String me = MedicalDataServiceStandIn.caller();
        List<AccessRight> revoked = accessRights.stream().filter(r -> me.equals(r.getTargetOwner())
                && recipientId.equals(r.getSourceOwner()) && mdoIds.contains(r.getTargetMdo())).toList();
        accessRights.removeAll(revoked);
        return revoked.stream().map(AccessRight::getTargetMdo).distinct().toList();
    }

    public void revokeRights(String recipientId, boolean revokeRead, boolean revokeWrite) {
        String me = MedicalDataServiceStandIn.caller();
        if (revokeRead) {
            accessRights.removeIf(r -> me.equals(r.getTargetOwner()) && recipientId.equals(r.getSourceOwner()));
        }
        if (revokeWrite) {
            insertRights.removeIf(r -> me.equals(r.getOwner()) && recipientId.equals(r.getRecipient()));
        }
    }

    public void setMdoPrivacy(Collection<String> mdoIds, Privacy privacy, String recipientId,
            boolean updateExistingRights) {
        String me = MedicalDataServiceStandIn.caller();
        for (String id : mdoIds) {
            this.privacy.put(id + "/" + Objects.toString(recipientId, ""), privacy);
        }
        if (privacy == Privacy.DENY && updateExistingRights) {
            accessRights.removeIf(r -> me.equals(r.getTargetOwner()) && mdoIds.contains(r.getTargetMdo())
                    && (recipientId == null || recipientId.equals(r.getSourceOwner())));
        }
    }

    public Map<String, Privacy> getMdoPrivacy(Collection<String> mdoIds, String recipientId) {
        Map<String, Privacy> result = new HashMap<>();
        for (String id : mdoIds) {
            result.put(id, privacy(id, recipientId));
        }
        return result;
    }

    /** The privacy of an MDO for a recipient (null: for everybody). */
    Privacy privacy(String mdoId, String recipientId) {
        Privacy p = recipientId == null ? null : privacy.get(mdoId + "/" + recipientId);
        return p != null ? p : privacy.getOrDefault(mdoId + "/", Privacy.DEFAULT);
    }

    /** The recipient's valid right on that MDO, or null. */
    AccessRight accessRight(String recipientId, String mdoId) {
        return accessRights.stream().filter(r -> recipientId.equals(r.getSourceOwner()) && mdoId.equals(r.getTargetMdo())
                && valid(r.getValidFrom(), r.getValidUntil(), null)).findFirst().orElse(null);
    }

    /** The owner's valid take rights (future data) for recipients other than the creator. */
    List<AccessRight> takeRights(String ownerId, String creatorId) {
        return accessRights.stream().filter(r -> ownerId.equals(r.getTargetOwner()) && r.getTargetMdo() == null
                && !r.getSourceOwner().equals(creatorId) && valid(r.getValidFrom(), r.getValidUntil(), null)).toList();
    }

    private static boolean valid(DateTime from, DateTime until, DateTime at) {
        DateTime t = at == null ? DateTime.now() : at;
        return (from == null || !from.isAfter(t)) && (until == null || until.isAfter(t));
    }
}
