// Stand-in for the platform's API: participant service interface InstitutionAdminService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.InstitutionConfig;
import java.util.Collection;

public interface InstitutionAdminService {
    byte[] findPatientPseudonym(String patientId);
    Collection<String> getIdentifiedInstitutionUids(String participantId, Collection<String> institutionUids);
    InstitutionConfig getInstitutionConfig(String institutionId);
    void storePseudonym(String participantId, String institutionId, byte[] pseudonym);
}
