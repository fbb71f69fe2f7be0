// Stand-in for the platform's API: right of a participant to read medical data of an owner (one MDO, or all future ones).
package com.jalmenex.life.medicaldata.dto;

import org.joda.time.DateTime;

public class AccessRight {
    private String issuer;
    private String sourceOwner;
    private String sourceName;
    private String targetOwner;
    private String targetMdo;
    private DateTime validFrom;
    private DateTime validUntil;
    private DateTime createdOn;
    private byte[] asymmetricKey;
    private byte[] keySignature;
    private String keySignatureCredentials;
    private byte[] signature;
    private String signatureCredentials;

    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getSourceOwner() { return sourceOwner; }
    public void setSourceOwner(String sourceOwner) { this.sourceOwner = sourceOwner; }
    public String getSourceName() { return sourceName; }
    public void setSourceName(String sourceName) { this.sourceName = sourceName; }
    public String getTargetOwner() { return targetOwner; }
    public void setTargetOwner(String targetOwner) { this.targetOwner = targetOwner; }
    public String getTargetMdo() { return targetMdo; }
    public void setTargetMdo(String targetMdo) { this.targetMdo = targetMdo; }
    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }
    public DateTime getValidUntil() { return validUntil; }
    public void setValidUntil(DateTime validUntil) { this.validUntil = validUntil; }
    public DateTime getCreatedOn() { return createdOn; }
    public void setCreatedOn(DateTime createdOn) { this.createdOn = createdOn; }
    public byte[] getAsymmetricKey() { return asymmetricKey; }
    public void setAsymmetricKey(byte[] asymmetricKey) { this.asymmetricKey = asymmetricKey; }
    public byte[] getKeySignature() { return keySignature; }
    public void setKeySignature(byte[] keySignature) { this.keySignature = keySignature; }
    public String getKeySignatureCredentials() { return keySignatureCredentials; }
    public void setKeySignatureCredentials(String keySignatureCredentials) { this.keySignatureCredentials = keySignatureCredentials; }
    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }
    public String getSignatureCredentials() { return signatureCredentials; }
    public void setSignatureCredentials(String signatureCredentials) { this.signatureCredentials = signatureCredentials; }

    /** The signed bytes: the right's fields (not its signature) as UTF-8 text. */
    public byte[] toRawData() {
        return RawData.of(issuer, sourceOwner, sourceName, targetOwner, targetMdo, validFrom, validUntil, asymmetricKey,
                keySignature, keySignatureCredentials);
    }
}
