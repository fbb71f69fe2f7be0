/*
 * Sends a set of MDOs from an owner to a recipient as a submission and reads submissions back.
 * Creation loads each MDO, encrypts its key for the recipient, wraps the details in an
 * MdoSubmission and has PayloadDecryptor turn that into the SubmissionEncrypted sent to the remote
 * service. The read methods query the remote service by MDO ids, or by owner or recipient with
 * type and an optional time window, and all pass the results through decryptSubmissions. Paging
 * defaults and date checks are shared helpers, and partial content downloads go through a
 * DownloadServiceImpl built in the constructor.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.mdo.MdoSubmission;
import com.jalmenex.life.client.data.submission.SubmissionType;
import com.jalmenex.life.client.util.DownloadServiceImpl;
import com.jalmenex.life.client.util.MdoKeyExtractor;
import com.jalmenex.life.client.util.MdoKeyHandler;
import com.jalmenex.life.client.util.MdoSubmissionKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.OperationFailedException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.medicaldata.dto.SubmissionEncrypted;
import com.jalmenex.life.medicaldata.dto.SubmissionReceipt;
import com.jalmenex.life.medicaldata.dto.SubmittedMdo;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.restclient.RestClient;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Client side of submissions. Each MDO key is encrypted for the recipient and the submission
 * details travel as an encrypted payload, so only owner, creator, recipient, the type (which the
 * server filters by) and the MDO list stay readable on the envelope.
 */
public class SubmissionServiceImpl implements SubmissionService {

    private final MedicalService medicalService;
    private final com.jalmenex.life.medicaldata.api.SubmissionService submissionService;
    private final Shell shell;
    /**
     * Built here rather than injected, from the same shell and an MdoKeyExtractor over that shell.
     */
    private final DownloadServiceImpl downloadService;
    private final SubmissionRightService submissionRightService;

    public SubmissionServiceImpl(MedicalService medicalService, com.jalmenex.life.medicaldata.api.SubmissionService submissionService, SubmissionRightService submissionRightService, Shell shell, RestClient http) {
        this.medicalService = medicalService;
        this.submissionService = submissionService;
        this.submissionRightService = submissionRightService;
        this.shell = shell;
        this.downloadService = new DownloadServiceImpl(shell, http, new MdoKeyExtractor(shell));
    }

    @Override
    public void createSubmission(Collection<String> mdoIds, String recipient, SubmissionType type, String comment) {
        // This overload makes the logged-in participant the owner; the other overload lets the
        // caller name a different owner while the creator is still taken from the login.
        String owner = shell.getLoginState().getParticipantId();
        LifePreconditions.checkNotNull(owner, "Client must be logged in to create submission");
        createSubmission(mdoIds, owner, recipient, type, comment);
    }

    @Override
    public void createSubmission(Collection<String> mdoIds, String owner, String recipient, SubmissionType type, String comment) {
        LifePreconditions.checkNotNullOrEmpty(mdoIds, "MdoIds collection may not be null or empty");
        LifePreconditions.checkNotNullOrEmpty(recipient, "Recipient may not be null or empty");

        String creator = shell.getLoginState().getParticipantId();
        LifePreconditions.checkNotNull(creator, "Client must be logged in to create submission");

        // The recipient participant is fetched once and reused for every MDO key and for the
        // payload encryption.
        Participant receiver = shell.getParticipantService().getParticipant(recipient);
        MdoSubmissionKeyHandler keyHandler = new MdoSubmissionKeyHandler(shell, shell.getParticipantService());
        MdoKeyHandler mdoKeyHandler = new MdoKeyHandler(shell);

        List<SubmittedMdo> submittedMdoList = new ArrayList<>();
        for (String mdoId : mdoIds) {
            // Each MDO is loaded in full to read its key and its current version, and the
            // submission records that version.
            MDO mdo = medicalService.getEntry(mdoId, MDO.class);
            byte[] recipientKey;
            try {
                // The MDO key is encrypted for the recipient participant. A
                // GeneralSecurityException aborts the whole call with BadStateException; nothing
                // has been sent to the server yet, so no partial submission is stored.
                recipientKey = MdoKeyHandler.encryptForParticipant(receiver, new byte[][]{mdo.getKey()});
            } catch (GeneralSecurityException e) {
                throw new BadStateException(e.getMessage());
            }

            SubmittedMdo submittedMdo = new SubmittedMdo();
            submittedMdo.setMdoId(mdo.getId());
            submittedMdo.setMdoVersion(mdo.getObjVersion());
            submittedMdo.setEncryptedMdoKey(recipientKey);
            submittedMdoList.add(submittedMdo);
        }

        PayloadDecryptor payloadDecryptor = new PayloadDecryptor();
        MdoSubmission submission = new MdoSubmission();
        submission.setRecipient(recipient);
        submission.setOwner(owner);
        submission.setCreator(creator);
        submission.setMdos(submittedMdoList);
        submission.setComment(comment);
        // type must be non-null, since name() is called on it here.
        submission.setType(type.name());

        SubmissionEncrypted submissionEncrypted = new SubmissionEncrypted();
        submissionEncrypted.setOwner(owner);
        submissionEncrypted.setCreator(creator);
        // The recipient id comes from the fetched participant rather than from the argument.
        submissionEncrypted.setRecipient(receiver.getId());
        // PayloadDecryptor also encrypts: comment and the MDO list go inside the payload; the type
        // is copied in plain, since the server filters submissions by it.
        payloadDecryptor.encryptPayload(receiver, submission, submissionEncrypted, keyHandler);
        // Set after the payload call; decryptSubmissions later copies this list back onto each
        // decrypted submission.
        submissionEncrypted.setSubmittedMdos(submittedMdoList);

        // Nothing is returned, so a caller that needs the new submission has to read it back
        // through one of the query methods.
        submissionService.createSubmission(submissionEncrypted);
    }

    @Override
    public List<MdoSubmission> getSubmissionsByMdoIds(Collection<String> mdoIds) {
        LifePreconditions.checkNotNull(mdoIds, "MdoIds may not be null");

        List<SubmissionEncrypted> encryptedSubmissions = submissionService.getSubmissionsByMdoIds(mdoIds);
        return decryptSubmissions(encryptedSubmissions);
    }

    @Override
    public List<MdoSubmission> getOwnerSubmissions(SubmissionType type, ListPage listPage) {
        // A null page falls back to the default; a page with no rows is rejected before any remote
        // call.
        ListPage page = defaultPage(listPage);

        // type must be non-null, since name() is called on it; the owner is not passed, so which
        // owner is queried is left to the remote service.
        List<SubmissionEncrypted> submissionEncrypted = submissionService.getSubmissionsByOwnerAndType(type.name(), page);
        return decryptSubmissions(submissionEncrypted);
    }

    @Override
    public List<MdoSubmission> getOwnerSubmissionsByTimeRange(SubmissionType type, DateTime start, DateTime end, ListPage listPage) {
        ListPage page = defaultPage(listPage);
        validateDates(start, end);

        List<SubmissionEncrypted> submissionEncrypted = submissionService.getSubmissionsByOwnerByTypeAndTimeWindow(type.name(), start, end, page);
        return decryptSubmissions(submissionEncrypted);
    }

    @Override
    public void deleteSubmission(String submissionId) {
        LifePreconditions.checkNotNull(submissionId, "submissionId may not be null");
        submissionService.deleteSubmission(submissionId);
    }

    @Override
    public List<SubmissionReceipt> getReceiptsForSubmission(String submissionId) {
        LifePreconditions.checkNotNullOrEmpty(submissionId, "submissionId may not be null or empty");

        return submissionService.getReceiptsForSubmission(submissionId);
    }

    @Override
    public void createSubmissionReceipt(String submissionId, String status) {
        // Unlike the other methods, blank values are rejected too, because the values are trimmed
        // before the emptiness check.
        if (submissionId == null || submissionId.trim().isEmpty()) {
            throw new BadArgumentException("SubmissionId may not be null or empty");
        }
        if (status == null || status.trim().isEmpty()) {
            throw new BadArgumentException("status may not be null or empty");
        }
        // The submission is fetched first, so a receipt is only created for an id the server can
        // return; the receipt then takes its id from the fetched envelope.
        SubmissionEncrypted submissionEncrypted = submissionService.getSubmissionById(submissionId);
        if (submissionEncrypted == null) {
            throw new IllegalStateException(String.format("No submission was found for id [%s]", submissionId));
        }
        SubmissionReceipt receipt = new SubmissionReceipt();
        receipt.setSubmissionId(submissionEncrypted.getId());
        receipt.setStatus(status);
        submissionService.createSubmissionReceipt(receipt);
    }

    @Override
    public List<MdoSubmission> getReceivedSubmissionsByTimeRange(SubmissionType type, DateTime start, DateTime end, @Nullable ListPage listPage) {
        ListPage page = defaultPage(listPage);
        validateDates(start, end);

        List<SubmissionEncrypted> submissionEncrypted = submissionService.getSubmissionsByRecipientAndTypeAndTimeRange(type.name(), start, end, page);
        return decryptSubmissions(submissionEncrypted);
    }

    @Override
    public List<MdoSubmission> getReceivedSubmissions(SubmissionType type, ListPage listPage) {
        ListPage page = defaultPage(listPage);

        List<SubmissionEncrypted> submissionEncrypted = submissionService.getSubmissionsByRecipientAndType(type.name(), page);
        return decryptSubmissions(submissionEncrypted);
    }

    @Override
    public byte[] getPartialMdoContentForSubmission(String submissionId, String mdoId, Integer version, int from, int to, int totalLength) throws OperationFailedException {

        if (submissionId == null || submissionId.isEmpty()) {
            throw new BadArgumentException("Submission id may not be null or empty!");
        } else if (mdoId == null || mdoId.isEmpty()) {
            throw new BadArgumentException("Mdo id may not be null or empty!");
        }

        // A null version becomes 0 before the download call; from, to and totalLength are passed
        // through unchecked.
        int versionNumber = version != null ? version : 0;
        return downloadService.getPartialDocumentContentForSubmission(submissionId, mdoId, versionNumber, from, to, totalLength);
    }

    /**
     * Both bounds must be present; their order is not checked here.
     */
    private void validateDates(DateTime start, DateTime end) {
        if (start == null) {
            throw new BadArgumentException("Start datetime may not be null");
        } else if (end == null) {
            throw new BadArgumentException("End datetime may not be null");
        }
    }

    @Nonnull
    private ListPage defaultPage(@Nullable ListPage listPage) {
        // A supplied page needs at least one row, so rows of 0 or -5 throw BadArgumentException; a
        // null page becomes new ListPage(0, 10), and any other page is used as given.
        if (listPage != null && listPage.getRows() <= 0) {
            throw new BadArgumentException("Row may not be 0 or less");
        }
        return listPage == null ? new ListPage(0, 10) : listPage;
    }

    /**
     * Public and shared by every read method. One key handler and one decryptor serve the whole
     * list; each payload is decrypted into an MdoSubmission, and the envelope's MDO list then
     * replaces whatever list the payload held. An empty input gives an empty list.
     */
    public List<MdoSubmission> decryptSubmissions(List<SubmissionEncrypted> encryptedSubmissions) {
        MdoSubmissionKeyHandler keyHandler = new MdoSubmissionKeyHandler(shell, shell.getParticipantService());
        PayloadDecryptor payloadDecryptor = new PayloadDecryptor();

        List<MdoSubmission> submissions = new ArrayList<>();
        for (SubmissionEncrypted submissionEncrypted : encryptedSubmissions) {
            MdoSubmission decryptedSubmission = payloadDecryptor.decryptPayload(submissionEncrypted, null, MdoSubmission.class, null, keyHandler);
            List<SubmittedMdo> submittedMdoList = submissionEncrypted.getSubmittedMdos();
            decryptedSubmission.setMdos(submittedMdoList);
            submissions.add(decryptedSubmission);
        }

        return submissions;
    }

    @Override
    public String getServiceName() {
        return "LegacySubmissionService";
    }
}
