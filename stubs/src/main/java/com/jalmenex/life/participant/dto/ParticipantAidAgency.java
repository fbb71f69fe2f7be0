// Stand-in for the platform's API: participant DTO ParticipantAidAgency.
package com.jalmenex.life.participant.dto;

public class ParticipantAidAgency {
    private String id;
    private String aidAgency;
    private byte[] pseudonym;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAidAgency() {
        return aidAgency;
    }

    public void setAidAgency(String aidAgency) {
        this.aidAgency = aidAgency;
    }

    public byte[] getPseudonym() {
        return pseudonym;
    }

    public void setPseudonym(byte[] pseudonym) {
        this.pseudonym = pseudonym;
    }
}
