// Stand-in for the platform's API: participant service interface ParticipantAidAgencyService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.ParticipantAidAgency;
import java.util.List;

public interface ParticipantAidAgencyService {
    boolean deleteParticipantAidAgency(String id);
    ParticipantAidAgency findParticipantAidAgency(byte[] pseudonym);
    List<ParticipantAidAgency> getParticipantAidAgencies(List<byte[]> pseudonyms, String aidAgency);
    void storeParticipantAidAgency(ParticipantAidAgency participantAidAgency);
}
