// Stand-in for the platform's API: identification DTO ProviderCaseInfoResult.
package com.jalmenex.is.identification.dto;

public class ProviderCaseInfoResult {
    private String caseId;
    private String identificationProvider;
    private String status;

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getIdentificationProvider() {
        return identificationProvider;
    }

    public void setIdentificationProvider(String identificationProvider) {
        this.identificationProvider = identificationProvider;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
