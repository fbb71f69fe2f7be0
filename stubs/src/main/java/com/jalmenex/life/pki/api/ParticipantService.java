// Stand-in for the platform's API: pki service interface ParticipantService.
package com.jalmenex.life.pki.api;

import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.PublicCredential;
import java.util.Collection;

public interface ParticipantService {
    Participant getParticipant(String id);
    String create(Participant participant);
    Collection<Participant> getParticipants(Collection<String> ids);
    Collection<Participant> findParticipants(Collection<String> ids);
    PublicCredential getCredential(String id);
}
