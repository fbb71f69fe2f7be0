// Stand-in for the platform's API: backend service for delegated submission rights (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import com.jalmenex.life.medicaldata.dto.SubmissionRightEncrypted;

import java.util.List;

public interface SubmissionRightsService {
    String createSubmissionRight(SubmissionRightEncrypted right);

    void removeSubmissionRight(String id);

    List<SubmissionRightEncrypted> getAssignedSubmissionRightsByOwner(String owner, String submissionType);

    List<SubmissionRightEncrypted> getAssignedSubmissionRightsForDelegatee(String delegatee);
}
