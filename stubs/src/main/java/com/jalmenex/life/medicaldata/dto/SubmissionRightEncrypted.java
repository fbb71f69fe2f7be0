// Stand-in for the platform's API: delegated right to submit to a recipient, signed by the owner.
package com.jalmenex.life.medicaldata.dto;

import org.joda.time.DateTime;

public class SubmissionRightEncrypted {
    private String id;
    private String owner;
    private String delegatee;
    private String recipient;
    private DateTime validFrom;
    private DateTime validUntil;
    private String submissionType;
    private byte[] signature;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getDelegatee() { return delegatee; }
    public void setDelegatee(String delegatee) { this.delegatee = delegatee; }
    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }
    public DateTime getValidUntil() { return validUntil; }
    public void setValidUntil(DateTime validUntil) { this.validUntil = validUntil; }
    public String getSubmissionType() { return submissionType; }
    public void setSubmissionType(String submissionType) { this.submissionType = submissionType; }
    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }
}
