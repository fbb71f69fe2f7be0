// Stand-in for the platform's API: participant DTO MatchingRequestEncrypted.
package com.jalmenex.life.participant.dto;

public class MatchingRequestEncrypted {
    private String id;
    private byte[] keyPatient;
    private byte[] symmetricKeyPatient;
    private byte[] keyInstitution;
    private byte[] symmetricKeyInstitution;
    private byte[] payload;
    /** In clear for the platform: the institution asked, the patient asking, and the state. */
    private String institutionId;
    private String patientUid;
    private MatchingRequestState state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getKeyPatient() {
        return keyPatient;
    }

    public void setKeyPatient(byte[] keyPatient) {
        this.keyPatient = keyPatient;
    }

    public byte[] getSymmetricKeyPatient() {
        return symmetricKeyPatient;
    }

    public void setSymmetricKeyPatient(byte[] symmetricKeyPatient) {
        this.symmetricKeyPatient = symmetricKeyPatient;
    }

    public byte[] getKeyInstitution() {
        return keyInstitution;
    }

    public void setKeyInstitution(byte[] keyInstitution) {
        this.keyInstitution = keyInstitution;
    }

    public byte[] getSymmetricKeyInstitution() {
        return symmetricKeyInstitution;
    }

    public void setSymmetricKeyInstitution(byte[] symmetricKeyInstitution) {
        this.symmetricKeyInstitution = symmetricKeyInstitution;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getPatientUid() {
        return patientUid;
    }

    public void setPatientUid(String patientUid) {
        this.patientUid = patientUid;
    }

    public MatchingRequestState getState() {
        return state;
    }

    public void setState(MatchingRequestState state) {
        this.state = state;
    }
}
