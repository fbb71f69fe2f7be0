// Stand-in for the platform's API: base of the encrypted invoice-family DTOs (payload and key envelope).
package com.jalmenex.life.invoice.dto;

import org.joda.time.DateTime;

public abstract class AbstractInvoiceEncrypted {
    private String id;
    private Integer objVersion;
    private String ownerId;
    private String creatorId;
    private DateTime createdOn;
    private DateTime modifiedOn;
    private byte[] payload;
    private byte[] keyCreator;
    private byte[] symmetricKeyCreator;
    private byte[] keyOwner;
    private byte[] symmetricKeyOwner;
    private byte[] currentUserKey;
    private byte[] currentUserSymmetricKey;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getCreatorId() { return creatorId; }
    public void setCreatorId(String creatorId) { this.creatorId = creatorId; }

    public DateTime getCreatedOn() { return createdOn; }
    public void setCreatedOn(DateTime createdOn) { this.createdOn = createdOn; }

    public DateTime getModifiedOn() { return modifiedOn; }
    public void setModifiedOn(DateTime modifiedOn) { this.modifiedOn = modifiedOn; }

    public byte[] getPayload() { return payload; }
    public void setPayload(byte[] payload) { this.payload = payload; }

    public byte[] getKeyCreator() { return keyCreator; }
    public void setKeyCreator(byte[] keyCreator) { this.keyCreator = keyCreator; }

    public byte[] getSymmetricKeyCreator() { return symmetricKeyCreator; }
    public void setSymmetricKeyCreator(byte[] symmetricKeyCreator) { this.symmetricKeyCreator = symmetricKeyCreator; }

    public byte[] getKeyOwner() { return keyOwner; }
    public void setKeyOwner(byte[] keyOwner) { this.keyOwner = keyOwner; }

    public byte[] getSymmetricKeyOwner() { return symmetricKeyOwner; }
    public void setSymmetricKeyOwner(byte[] symmetricKeyOwner) { this.symmetricKeyOwner = symmetricKeyOwner; }

    public byte[] getCurrentUserKey() { return currentUserKey; }
    public void setCurrentUserKey(byte[] currentUserKey) { this.currentUserKey = currentUserKey; }

    public byte[] getCurrentUserSymmetricKey() { return currentUserSymmetricKey; }
    public void setCurrentUserSymmetricKey(byte[] currentUserSymmetricKey) { this.currentUserSymmetricKey = currentUserSymmetricKey; }
}
