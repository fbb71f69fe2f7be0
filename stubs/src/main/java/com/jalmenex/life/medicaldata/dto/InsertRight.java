// Stand-in for the platform's API: right of a participant to store medical data for an owner.
package com.jalmenex.life.medicaldata.dto;

import org.joda.time.DateTime;

public class InsertRight {
    private String owner;
    private String issuer;
    private String recipient;
    private DateTime validFrom;
    private DateTime validUntil;
    private byte[] signature;
    private String signatureCredentials;

    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }
    public DateTime getValidUntil() { return validUntil; }
    public void setValidUntil(DateTime validUntil) { this.validUntil = validUntil; }
    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }
    public String getSignatureCredentials() { return signatureCredentials; }
    public void setSignatureCredentials(String signatureCredentials) { this.signatureCredentials = signatureCredentials; }

    /** The signed bytes: the right's fields (not its signature) as UTF-8 text. */
    public byte[] toRawData() {
        return RawData.of(owner, issuer, recipient, validFrom, validUntil);
    }
}
