// Stand-in for the platform's API: receipt (status) of a submission.
package com.jalmenex.life.medicaldata.dto;

public class SubmissionReceipt {
    private String submissionId;
    private String status;

    public String getSubmissionId() { return submissionId; }
    public void setSubmissionId(String submissionId) { this.submissionId = submissionId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
