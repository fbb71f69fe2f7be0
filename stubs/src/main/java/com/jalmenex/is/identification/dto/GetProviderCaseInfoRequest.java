// Stand-in for the platform's API: identification DTO GetProviderCaseInfoRequest.
package com.jalmenex.is.identification.dto;

public class GetProviderCaseInfoRequest {
    private String patientCgmUid;
    private String institutionCgmUid;

    public String getPatientCgmUid() {
        return patientCgmUid;
    }

    public void setPatientCgmUid(String patientCgmUid) {
        this.patientCgmUid = patientCgmUid;
    }

    public String getInstitutionCgmUid() {
        return institutionCgmUid;
    }

    public void setInstitutionCgmUid(String institutionCgmUid) {
        this.institutionCgmUid = institutionCgmUid;
    }
}
