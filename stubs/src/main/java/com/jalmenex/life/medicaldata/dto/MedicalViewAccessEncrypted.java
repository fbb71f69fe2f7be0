// Stand-in for the platform's API: access to a medical view as stored (view key encrypted).
package com.jalmenex.life.medicaldata.dto;

import org.joda.time.DateTime;

public class MedicalViewAccessEncrypted {
    private String id;
    private String token;
    private MedicalViewAccessStatus status;
    private DateTime expiresOn;
    private String credentialId;
    private String medicalViewId;
    private String ownerCgmId;
    private String requestCgmId;
    private String requestName;
    private byte[] requestPublicKey;
    private String requestPublicKeyFormat;
    private byte[] ownerMedicalViewKeySymEncrypted;
    private byte[] requestMedicalViewKeyEncrypted;
    private byte[] requestMedicalViewKeySymEncrypted;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public MedicalViewAccessStatus getStatus() { return status; }
    public void setStatus(MedicalViewAccessStatus status) { this.status = status; }
    public DateTime getExpiresOn() { return expiresOn; }
    public void setExpiresOn(DateTime expiresOn) { this.expiresOn = expiresOn; }
    public String getCredentialId() { return credentialId; }
    public void setCredentialId(String credentialId) { this.credentialId = credentialId; }
    public String getMedicalViewId() { return medicalViewId; }
    public void setMedicalViewId(String medicalViewId) { this.medicalViewId = medicalViewId; }
    public String getOwnerCgmId() { return ownerCgmId; }
    public void setOwnerCgmId(String ownerCgmId) { this.ownerCgmId = ownerCgmId; }
    public String getRequestCgmId() { return requestCgmId; }
    public void setRequestCgmId(String requestCgmId) { this.requestCgmId = requestCgmId; }
    public String getRequestName() { return requestName; }
    public void setRequestName(String requestName) { this.requestName = requestName; }
    public byte[] getRequestPublicKey() { return requestPublicKey; }
    public void setRequestPublicKey(byte[] requestPublicKey) { this.requestPublicKey = requestPublicKey; }
    public String getRequestPublicKeyFormat() { return requestPublicKeyFormat; }
    public void setRequestPublicKeyFormat(String requestPublicKeyFormat) { this.requestPublicKeyFormat = requestPublicKeyFormat; }
    public byte[] getOwnerMedicalViewKeySymEncrypted() { return ownerMedicalViewKeySymEncrypted; }
    public void setOwnerMedicalViewKeySymEncrypted(byte[] ownerMedicalViewKeySymEncrypted) { this.ownerMedicalViewKeySymEncrypted = ownerMedicalViewKeySymEncrypted; }
    public byte[] getRequestMedicalViewKeyEncrypted() { return requestMedicalViewKeyEncrypted; }
    public void setRequestMedicalViewKeyEncrypted(byte[] requestMedicalViewKeyEncrypted) { this.requestMedicalViewKeyEncrypted = requestMedicalViewKeyEncrypted; }
    public byte[] getRequestMedicalViewKeySymEncrypted() { return requestMedicalViewKeySymEncrypted; }
    public void setRequestMedicalViewKeySymEncrypted(byte[] requestMedicalViewKeySymEncrypted) { this.requestMedicalViewKeySymEncrypted = requestMedicalViewKeySymEncrypted; }
}
