/*
 * Extends the platform participant service with single and batch participant lookups, creation of
 * a participant that returns a string, credential lookup by id, and removal of one id from the
 * cache.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.pki.api.ParticipantService;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.pki.dto.PublicCredential;
import java.util.Collection;

public interface CachedParticipantService extends ParticipantService, LifeService {
    Participant getParticipant(String id);
    String create(Participant participant);
    Collection<Participant> getParticipants(Collection<String> ids);
    Collection<Participant> findParticipants(Collection<String> ids);
    PublicCredential getCredential(String id);
    void removeParticipantFromCache(String id);
}
