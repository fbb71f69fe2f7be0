// Stand-in for the platform's API: participant service interface ParticipantSecretService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.ParticipantSecret;
import com.jalmenex.life.participant.dto.ParticipantSecretData;
import java.util.List;
import org.joda.time.DateTime;

public interface ParticipantSecretService {
    ParticipantSecret findByRecipientAndOwner(String type, String recipient, byte[] owner);
    ParticipantSecretData findByRecipientAndStartDate(String type, String recipient, DateTime startDate, int marker);
    List<ParticipantSecret> getParticipantSecretsByRecipientAndType(String recipient, String type);
    List<ParticipantSecret> getPendingParticipantSecrets(String type);
    void removeParticipantSecret(ParticipantSecret participantSecret);
    void storeParticipantSecret(ParticipantSecret participantSecret);
    void storeParticipantSecrets(List<ParticipantSecret> participantSecrets);
}
