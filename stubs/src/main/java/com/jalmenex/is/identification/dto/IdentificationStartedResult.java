// Stand-in for the platform's API: identification DTO IdentificationStartedResult.
package com.jalmenex.is.identification.dto;

public class IdentificationStartedResult {
    private String caseId;

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }
}
