// Stand-in for the platform's API: common DTO GrantedRight.
package com.jalmenex.life.common.dto;

public class GrantedRight {
    private String objectId;
    private String ownerId;
    private String recipientId;

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getRecipientId() { return recipientId; }
    public void setRecipientId(String recipientId) { this.recipientId = recipientId; }
}
