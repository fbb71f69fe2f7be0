// Stand-in for the platform's API: identification DTO StartIdentificationServiceRequest.
package com.jalmenex.is.identification.dto;

public class StartIdentificationServiceRequest {
    private String patientCgmUid;
    private String institutionCgmUid;
    private String identificationProvider;
    private String identificationType;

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

    public String getIdentificationProvider() {
        return identificationProvider;
    }

    public void setIdentificationProvider(String identificationProvider) {
        this.identificationProvider = identificationProvider;
    }

    public String getIdentificationType() {
        return identificationType;
    }

    public void setIdentificationType(String identificationType) {
        this.identificationType = identificationType;
    }
}
