// Stand-in for the platform's API: signed access right on an object.
package com.jalmenex.life.invoice.dto;

import org.joda.time.DateTime;

public class AccessRight {
    private AccessRightType objectType;
    private String objectId;
    private String ownerId;
    private String issuerId;
    private String recipientId;
    private DateTime validFrom;
    private DateTime validUntil;
    private byte[] encryptionKey;
    private byte[] signature;
    private String signatureCredentials;

    public AccessRightType getObjectType() { return objectType; }
    public void setObjectType(AccessRightType objectType) { this.objectType = objectType; }

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getIssuerId() { return issuerId; }
    public void setIssuerId(String issuerId) { this.issuerId = issuerId; }

    public String getRecipientId() { return recipientId; }
    public void setRecipientId(String recipientId) { this.recipientId = recipientId; }

    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }

    public DateTime getValidUntil() { return validUntil; }
    public void setValidUntil(DateTime validUntil) { this.validUntil = validUntil; }

    public byte[] getEncryptionKey() { return encryptionKey; }
    public void setEncryptionKey(byte[] encryptionKey) { this.encryptionKey = encryptionKey; }

    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }

    public String getSignatureCredentials() { return signatureCredentials; }
    public void setSignatureCredentials(String signatureCredentials) { this.signatureCredentials = signatureCredentials; }
}
