/*
 * Declares lookups by cgm id that return a patient, an Hcp or an institution as a
 * GenericOrganization.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.Hcp;
import com.jalmenex.life.shared.cdm.Patient;

public interface ParticipantLookupService extends LifeService {
    Patient getPatient(String cgmId);
    Hcp getHcp(String cgmId);
    GenericOrganization getInstitution(String cgmId);
}
