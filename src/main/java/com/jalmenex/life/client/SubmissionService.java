/*
 * Declares the submission contract for medical data objects. It creates a submission of MDO ids
 * for a recipient, lists submissions by MDO, as owner or as recipient, optionally by time range
 * and page, and deletes them. It also keeps receipts, reads MDO content ranges, and decrypts
 * encrypted submissions into MdoSubmission objects.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.mdo.MdoSubmission;
import com.jalmenex.life.client.data.submission.SubmissionType;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.OperationFailedException;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.medicaldata.dto.SubmissionEncrypted;
import com.jalmenex.life.medicaldata.dto.SubmissionReceipt;
import org.joda.time.DateTime;
import java.util.Collection;
import java.util.List;

public interface SubmissionService extends LifeService {
    void createSubmission(Collection<String> mdoIds, String recipient, SubmissionType type, String comment);
    /**
     * This overload also takes an explicit owner string before the recipient.
     */
    void createSubmission(Collection<String> mdoIds, String owner, String recipient, SubmissionType type, String comment);
    List<MdoSubmission> getSubmissionsByMdoIds(Collection<String> mdoIds);
    List<MdoSubmission> getOwnerSubmissions(SubmissionType type, ListPage listPage);
    List<MdoSubmission> getOwnerSubmissionsByTimeRange(SubmissionType type, DateTime start, DateTime end, ListPage listPage);
    void deleteSubmission(String submissionId);
    List<SubmissionReceipt> getReceiptsForSubmission(String submissionId);
    void createSubmissionReceipt(String submissionId, String status);
    List<MdoSubmission> getReceivedSubmissionsByTimeRange(SubmissionType type, DateTime start, DateTime end, ListPage listPage);
    List<MdoSubmission> getReceivedSubmissions(SubmissionType type, ListPage listPage);
    /**
     * Reads bytes from..to of one MDO version inside a submission, with int bounds, and declares
     * OperationFailedException.
     */
    byte[] getPartialMdoContentForSubmission(String submissionId, String mdoId, Integer version, int from, int to, int totalLength) throws OperationFailedException;
    /**
     * Turns SubmissionEncrypted DTOs into MdoSubmission objects, the same type the list methods
     * return.
     */
    List<MdoSubmission> decryptSubmissions(List<SubmissionEncrypted> encryptedSubmissions);
}
