/*
 * Describes one participant's access to a medical view. It records the view and credential ids,
 * the requester's cgm id, view key, public key and key format, a token, a MedicalViewAccessStatus,
 * an expiry time, the owner's cgm id and the requester's name. It is a mutable bean with a getter
 * and setter per field and no logic.
 */
package com.jalmenex.life.client.data;

import com.jalmenex.life.medicaldata.dto.MedicalViewAccessStatus;
import org.joda.time.DateTime;

/** Access of a participant to a medical view; mirrors the DTO's plain fields plus the decrypted view key. */
public class MedicalViewAccess {
    private String id;
    private String credentialId;
    private String medicalViewId;
    /**
     * Key bytes are stored and returned as given; the getter does not copy them.
     */
    private byte[] requestMedicalViewKey;
    private String requestCgmId;
    /**
     * The public key is raw bytes, and requestPublicKeyFormat beside it is the string that says
     * how to read them.
     */
    private byte[] requestPublicKey;
    private String requestPublicKeyFormat;
    private String token;
    /**
     * An enum reference, so it stays null until a status is set.
     */
    private MedicalViewAccessStatus status;
    /**
     * A Joda DateTime that stays null when no expiry has been set on this object.
     */
    private DateTime expiresOn;
    /**
     * Plain string ids of the same cgm id kind as MedicalView.cgmId.
     */
    private String ownerCgmId;
    private String requestName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public String getMedicalViewId() {
        return medicalViewId;
    }

    public void setMedicalViewId(String medicalViewId) {
        this.medicalViewId = medicalViewId;
    }

    public byte[] getRequestMedicalViewKey() {
        return requestMedicalViewKey;
    }

    public void setRequestMedicalViewKey(byte[] requestMedicalViewKey) {
        this.requestMedicalViewKey = requestMedicalViewKey;
    }

    public String getRequestCgmId() {
        return requestCgmId;
    }

    public void setRequestCgmId(String requestCgmId) {
        this.requestCgmId = requestCgmId;
    }

    public byte[] getRequestPublicKey() {
        return requestPublicKey;
    }

    public void setRequestPublicKey(byte[] requestPublicKey) {
        this.requestPublicKey = requestPublicKey;
    }

    public String getRequestPublicKeyFormat() {
        return requestPublicKeyFormat;
    }

    public void setRequestPublicKeyFormat(String requestPublicKeyFormat) {
        this.requestPublicKeyFormat = requestPublicKeyFormat;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public MedicalViewAccessStatus getStatus() {
        return status;
    }

    public void setStatus(MedicalViewAccessStatus status) {
        this.status = status;
    }

    public DateTime getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(DateTime expiresOn) {
        this.expiresOn = expiresOn;
    }

    public String getOwnerCgmId() {
        return ownerCgmId;
    }

    public void setOwnerCgmId(String ownerCgmId) {
        this.ownerCgmId = ownerCgmId;
    }

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

}
