// Stand-in for the platform's API: identification DTO UpdateCaseStatusRequest.
package com.jalmenex.is.identification.dto;

public class UpdateCaseStatusRequest {
    private String status;
    private String patientCgmUid;
    private String identificationProvider;
    private String caseId;

    public String getPatientCgmUid() {
        return patientCgmUid;
    }

    public void setPatientCgmUid(String patientCgmUid) {
        this.patientCgmUid = patientCgmUid;
    }

    public String getIdentificationProvider() {
        return identificationProvider;
    }

    public void setIdentificationProvider(String identificationProvider) {
        this.identificationProvider = identificationProvider;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
