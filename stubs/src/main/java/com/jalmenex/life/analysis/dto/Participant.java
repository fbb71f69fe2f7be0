// Stand-in for the platform's API: analysis DTO.
package com.jalmenex.life.analysis.dto;

public class Participant {
    private String pseudonym;
    private ParticipantStatus status;
    private ParticipantType type;

    public Participant() {
    }

    public String getPseudonym() {
        return pseudonym;
    }

    public void setPseudonym(String pseudonym) {
        this.pseudonym = pseudonym;
    }

    public ParticipantStatus getStatus() {
        return status;
    }

    public void setStatus(ParticipantStatus status) {
        this.status = status;
    }

    public ParticipantType getType() {
        return type;
    }

    public void setType(ParticipantType type) {
        this.type = type;
    }
}
