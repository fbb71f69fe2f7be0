// Stand-in for the platform's backend: MedicalData SubmissionRightsService (rights to submit, delegated by an owner).
package standin.medicaldata;

import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.medicaldata.api.SubmissionRightsService;
import com.jalmenex.life.medicaldata.dto.SubmissionRightEncrypted;
import org.joda.time.DateTime;
import standin.StandIn;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SubmissionRightsServiceStandIn extends StandIn<SubmissionRightsService> {

    private final Map<String, SubmissionRightEncrypted> rights = new ConcurrentHashMap<>();

    public String createSubmissionRight(SubmissionRightEncrypted right) {
        if (!MedicalDataServiceStandIn.caller().equals(right.getOwner())) {
            throw new NotAuthorizedException("only the owner delegates the right to submit");
        }
        right.setId(UUID.randomUUID().toString());
        rights.put(right.getId(), right);
        return right.getId();
    }

    public void removeSubmissionRight(String id) {
        SubmissionRightEncrypted r = rights.get(id);
        if (r == null || !MedicalDataServiceStandIn.caller().equals(r.getOwner())) {
            throw new NotAuthorizedException("not the owner of submission right " + id);
        }
        rights.remove(id);
    }

    /** The owner's rights of that type that the caller (owner or delegatee) takes part in. */
    public List<SubmissionRightEncrypted> getAssignedSubmissionRightsByOwner(String owner, String submissionType) {
        String me = MedicalDataServiceStandIn.caller();
        return rights.values().stream().filter(r -> owner.equals(r.getOwner())
                && submissionType.equals(r.getSubmissionType())
                && (me.equals(owner) || me.equals(r.getDelegatee()))).toList();
    }

    public List<SubmissionRightEncrypted> getAssignedSubmissionRightsForDelegatee(String delegatee) {
        String me = MedicalDataServiceStandIn.caller();
        return rights.values().stream().filter(r -> delegatee.equals(r.getDelegatee())
                && (me.equals(r.getOwner()) || me.equals(delegatee))).toList();
    }

    /** Whether the owner delegated the right to submit (of that type, if given) to the delegatee, valid now. */
    boolean delegated(String owner, String delegatee, String submissionType) {
        DateTime now = DateTime.now();
        return rights.values().stream().anyMatch(r -> owner.equals(r.getOwner()) && delegatee.equals(r.getDelegatee())
                && (submissionType == null || submissionType.equals(r.getSubmissionType()))
                && !r.getValidFrom().isAfter(now) && (r.getValidUntil() == null || r.getValidUntil().isAfter(now)));
    }
}
