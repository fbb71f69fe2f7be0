// Stand-in for the platform's API: signed newsletter registration of a participant.
package com.jalmenex.life.messaging.dto;

import org.joda.time.DateTime;

public class NewsletterRegistration {
    private String participantId;
    private String messagingTemplateId;
    private DateTime createdOn;
    private DateTime unregisteredOn;
    private byte[] signature;

    public NewsletterRegistration() {
    }

    public String getParticipantId() { return participantId; }
    public void setParticipantId(String participantId) { this.participantId = participantId; }

    public String getMessagingTemplateId() { return messagingTemplateId; }
    public void setMessagingTemplateId(String messagingTemplateId) { this.messagingTemplateId = messagingTemplateId; }

    public DateTime getCreatedOn() { return createdOn; }
    public void setCreatedOn(DateTime createdOn) { this.createdOn = createdOn; }

    public DateTime getUnregisteredOn() { return unregisteredOn; }
    public void setUnregisteredOn(DateTime unregisteredOn) { this.unregisteredOn = unregisteredOn; }

    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }
}
