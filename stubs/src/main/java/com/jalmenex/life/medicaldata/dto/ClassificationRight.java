// Stand-in for the platform's API: classification key of an owner, encrypted for a recipient.
package com.jalmenex.life.medicaldata.dto;

public class ClassificationRight {
    private String owner;
    private String issuer;
    private String recipient;
    private byte[] data;
    private byte[] signature;
    private String signatureCredentials;

    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }
    public String getSignatureCredentials() { return signatureCredentials; }
    public void setSignatureCredentials(String signatureCredentials) { this.signatureCredentials = signatureCredentials; }
}
