// Stand-in for the platform's API: submission of medical data objects as stored (payload encrypted).
package com.jalmenex.life.medicaldata.dto;

import java.util.List;

public class SubmissionEncrypted {
    private String id;
    private String owner;
    private String creator;
    private String recipient;
    private String type;
    private byte[] payload;
    private byte[] keyOwner;
    private byte[] keyCreator;
    private byte[] keyRecipient;
    private byte[] symmetricKeyOwner;
    private byte[] symmetricKeyCreator;
    private byte[] symmetricKeyRecipient;
    private byte[] currentUserKey;
    private List<SubmittedMdo> submittedMdos;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public byte[] getPayload() { return payload; }
    public void setPayload(byte[] payload) { this.payload = payload; }
    public byte[] getKeyOwner() { return keyOwner; }
    public void setKeyOwner(byte[] keyOwner) { this.keyOwner = keyOwner; }
    public byte[] getKeyCreator() { return keyCreator; }
    public void setKeyCreator(byte[] keyCreator) { this.keyCreator = keyCreator; }
    public byte[] getKeyRecipient() { return keyRecipient; }
    public void setKeyRecipient(byte[] keyRecipient) { this.keyRecipient = keyRecipient; }
    public byte[] getSymmetricKeyOwner() { return symmetricKeyOwner; }
    public void setSymmetricKeyOwner(byte[] symmetricKeyOwner) { this.symmetricKeyOwner = symmetricKeyOwner; }
    public byte[] getSymmetricKeyCreator() { return symmetricKeyCreator; }
    public void setSymmetricKeyCreator(byte[] symmetricKeyCreator) { this.symmetricKeyCreator = symmetricKeyCreator; }
    public byte[] getSymmetricKeyRecipient() { return symmetricKeyRecipient; }
    public void setSymmetricKeyRecipient(byte[] symmetricKeyRecipient) { this.symmetricKeyRecipient = symmetricKeyRecipient; }
    public byte[] getCurrentUserKey() { return currentUserKey; }
    public void setCurrentUserKey(byte[] currentUserKey) { this.currentUserKey = currentUserKey; }
    public List<SubmittedMdo> getSubmittedMdos() { return submittedMdos; }
    public void setSubmittedMdos(List<SubmittedMdo> submittedMdos) { this.submittedMdos = submittedMdos; }
}
