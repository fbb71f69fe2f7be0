// Stand-in for the platform's API: participant DTO ParticipantSecret.
package com.jalmenex.life.participant.dto;

public class ParticipantSecret {
    private String id;
    private String type;
    private String recipient;
    private byte[] owner;
    private byte[] ownerIdEncrypted;
    private byte[] value;
    private boolean pending;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public byte[] getOwner() {
        return owner;
    }

    public void setOwner(byte[] owner) {
        this.owner = owner;
    }

    public byte[] getOwnerIdEncrypted() {
        return ownerIdEncrypted;
    }

    public void setOwnerIdEncrypted(byte[] ownerIdEncrypted) {
        this.ownerIdEncrypted = ownerIdEncrypted;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
