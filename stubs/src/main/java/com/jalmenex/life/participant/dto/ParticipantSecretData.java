// Stand-in for the platform's API: participant DTO ParticipantSecretData.
package com.jalmenex.life.participant.dto;

import java.util.List;

public class ParticipantSecretData {
    private List<ParticipantSecret> participantSecrets;
    private boolean truncated;
    private int nextMarker;

    public List<ParticipantSecret> getParticipantSecrets() {
        return participantSecrets;
    }

    public void setParticipantSecrets(List<ParticipantSecret> participantSecrets) {
        this.participantSecrets = participantSecrets;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public int getNextMarker() {
        return nextMarker;
    }

    public void setNextMarker(int nextMarker) {
        this.nextMarker = nextMarker;
    }
}
