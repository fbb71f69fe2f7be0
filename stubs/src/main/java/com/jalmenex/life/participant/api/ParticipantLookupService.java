// Stand-in for the platform's API: participant service interface ParticipantLookupService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Hcp;
import com.jalmenex.life.shared.cdm.Patient;

public interface ParticipantLookupService {
    Patient getPatient(String cgmId);
    Hcp getHcp(String cgmId);
    GenericOrganization getOrganization(String cgmId);
}
