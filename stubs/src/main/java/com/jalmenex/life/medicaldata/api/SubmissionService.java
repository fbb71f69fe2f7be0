// Stand-in for the platform's API: backend service for submissions of medical data (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.medicaldata.dto.SubmissionEncrypted;
import com.jalmenex.life.medicaldata.dto.SubmissionReceipt;
import org.joda.time.DateTime;

import java.util.Collection;
import java.util.List;

public interface SubmissionService {
    String createSubmission(SubmissionEncrypted submission);

    SubmissionEncrypted getSubmissionById(String id);

    List<SubmissionEncrypted> getSubmissionsByMdoIds(Collection<String> mdoIds);

    List<SubmissionEncrypted> getSubmissionsByOwnerAndType(String type, ListPage page);

    List<SubmissionEncrypted> getSubmissionsByOwnerByTypeAndTimeWindow(String type, DateTime start, DateTime end, ListPage page);

    List<SubmissionEncrypted> getSubmissionsByRecipientAndType(String type, ListPage page);

    List<SubmissionEncrypted> getSubmissionsByRecipientAndTypeAndTimeRange(String type, DateTime start, DateTime end, ListPage page);

    void deleteSubmission(String id);

    void createSubmissionReceipt(SubmissionReceipt receipt);

    List<SubmissionReceipt> getReceiptsForSubmission(String submissionId);
}
