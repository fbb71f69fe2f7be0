// Stand-in for the platform's backend: MedicalData SubmissionService (objects submitted to a recipient, receipts).
package standin.medicaldata;

import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.medicaldata.api.SubmissionService;
import com.jalmenex.life.medicaldata.dto.SubmissionEncrypted;
import com.jalmenex.life.medicaldata.dto.SubmissionReceipt;
import com.jalmenex.life.medicaldata.dto.SubmittedMdo;
import org.joda.time.DateTime;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class SubmissionServiceStandIn extends StandIn<SubmissionService> {

    private final Map<String, SubmissionEncrypted> submissions = new LinkedHashMap<>();
    private final Map<String, DateTime> createdOn = new HashMap<>();
    private final List<SubmissionReceipt> receipts = new ArrayList<>();

    /** The caller submits as owner, or for an owner who delegated the right to submit of that type to the caller. */
    public synchronized String createSubmission(SubmissionEncrypted submission) {
        String me = MedicalDataServiceStandIn.caller();
        if (!me.equals(submission.getCreator()) || !me.equals(submission.getOwner()) && !server
                .standIn(SubmissionRightsServiceStandIn.class).delegated(submission.getOwner(), me, submission.getType())) {
            throw new NotAuthorizedException("no right to submit for " + submission.getOwner());
        }
        submission.setId(UUID.randomUUID().toString());
        submission.setCurrentUserKey(null);
        submissions.put(submission.getId(), submission);
        createdOn.put(submission.getId(), DateTime.now());
        return submission.getId();
    }

    public synchronized SubmissionEncrypted getSubmissionById(String id) {
        SubmissionEncrypted s = submissions.get(id);
        if (s == null) {
            throw new ElementNotFoundException("no submission " + id);
        }
        SubmissionEncrypted r = forReader(s, MedicalDataServiceStandIn.caller());
        if (r == null) {
            throw new NotAuthorizedException("not a party of submission " + id);
        }
        return r;
    }

    public synchronized List<SubmissionEncrypted> getSubmissionsByMdoIds(Collection<String> mdoIds) {
        return find(s -> s.getSubmittedMdos().stream().anyMatch(m -> mdoIds.contains(m.getMdoId())));
    }

    public List<SubmissionEncrypted> getSubmissionsByOwnerAndType(String type, ListPage page) {
        return getSubmissionsByOwnerByTypeAndTimeWindow(type, null, null, page);
    }

    public synchronized List<SubmissionEncrypted> getSubmissionsByOwnerByTypeAndTimeWindow(String type, DateTime start,
            DateTime end, ListPage page) {
        String me = MedicalDataServiceStandIn.caller();
        return page(find(s -> me.equals(s.getOwner()) && inWindow(s, type, start, end)), page);
    }

    public List<SubmissionEncrypted> getSubmissionsByRecipientAndType(String type, ListPage page) {
        return getSubmissionsByRecipientAndTypeAndTimeRange(type, null, null, page);
    }

    public synchronized List<SubmissionEncrypted> getSubmissionsByRecipientAndTypeAndTimeRange(String type,
            DateTime start, DateTime end, ListPage page) {
        String me = MedicalDataServiceStandIn.caller();
        return page(find(s -> me.equals(s.getRecipient()) && inWindow(s, type, start, end)), page);
    }

    public synchronized void deleteSubmission(String id) {
        SubmissionEncrypted s = submissions.get(id);
        String me = MedicalDataServiceStandIn.caller();
        if (s == null || !me.equals(s.getOwner()) && !me.equals(s.getCreator())) {
            throw new NotAuthorizedException("no right to delete submission " + id);
        }
        submissions.remove(id);
        receipts.removeIf(r -> id.equals(r.getSubmissionId()));
    }

    /** The recipient acknowledges a submission. */
    public synchronized void createSubmissionReceipt(SubmissionReceipt receipt) {
        SubmissionEncrypted s = submissions.get(receipt.getSubmissionId());
        if (s == null || !MedicalDataServiceStandIn.caller().equals(s.getRecipient())) {
            throw new NotAuthorizedException("not the recipient of submission " + receipt.getSubmissionId());
        }
        receipts.add(receipt);
    }

    public synchronized List<SubmissionReceipt> getReceiptsForSubmission(String submissionId) {
        getSubmissionById(submissionId);
        return receipts.stream().filter(r -> submissionId.equals(r.getSubmissionId())).toList();
    }

    /** The submitted object of that submission if the caller is its recipient, or null. */
    synchronized SubmittedMdo submittedMdo(String submissionId, String mdoId, String me) {
        SubmissionEncrypted s = submissions.get(submissionId);
        return s == null || !me.equals(s.getRecipient()) ? null : s.getSubmittedMdos().stream()
                .filter(m -> mdoId.equals(m.getMdoId())).findFirst().orElse(null);
    }

    private boolean inWindow(SubmissionEncrypted s, String type, DateTime start, DateTime end) {
        return type.equals(s.getType()) && within(createdOn.get(s.getId()), start, end);
    }

    private List<SubmissionEncrypted> find(Predicate<SubmissionEncrypted> which) {
        String me = MedicalDataServiceStandIn.caller();
        return submissions.values().stream().filter(which).map(s -> forReader(s, me)).filter(s -> s != null).toList();
    }

    /** A copy with currentUserKey from the reader's copy (owner, creator or recipient), or null for others. */
    private static SubmissionEncrypted forReader(SubmissionEncrypted s, String me) {
        SubmissionEncrypted r = StandIn.copy(s);
        r.setCurrentUserKey(me.equals(s.getRecipient()) ? s.getKeyRecipient() : me.equals(s.getOwner()) ? s.getKeyOwner()
                : me.equals(s.getCreator()) ? s.getKeyCreator() : null);
        return r.getCurrentUserKey() == null ? null : r;
    }

    private static <T> List<T> page(List<T> all, ListPage page) {
        int start = page == null || page.getStart() == null ? 0 : page.getStart();
        int rows = page == null || page.getRows() == null ? Integer.MAX_VALUE : page.getRows();
        return all.stream().skip(start).limit(rows).toList();
    }
}
