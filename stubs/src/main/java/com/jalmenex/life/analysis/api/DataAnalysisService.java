// Stand-in for the platform's API: analysis backend service.
package com.jalmenex.life.analysis.api;

import com.jalmenex.life.analysis.dto.MedicalData;
import com.jalmenex.life.analysis.dto.Participant;
import java.util.Collection;
import java.util.Map;

public interface DataAnalysisService {
    void createMedicalDatas(Collection<MedicalData> medicalDatas);

    void deleteMedicalDatas(Collection<MedicalData> medicalDatas);

    boolean hasEntryOfType(String ownerPseudonym, String type);

    Boolean hasTenantsDefined(String ownerPseudonym);

    /** Per pseudonym, whether the participant was newly initialized. */
    Map<String, Boolean> createParticipants(Collection<Participant> participants);
}
