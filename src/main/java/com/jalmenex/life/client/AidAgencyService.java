/*
 * Declares client operations on aid agencies: listing all agencies, and saving, finding and
 * deleting the one tied to a patient id, plus print-option queries per patient and institution.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.catalogs.dto.AidAgency;
import com.jalmenex.life.core.LifeService;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface AidAgencyService extends LifeService {
    Collection<AidAgency> getAidAgencies();
    void saveParticipantAidAgency(AidAgency aidAgency, String patientId);
    AidAgency findParticipantAidAgency(String patientId);
    boolean deleteParticipantAidAgency(String patientId);
    Boolean isPrintRequired(String patientId, String institutionId);
    Map<String, Boolean> getPrintOptionByPatientIds(List<String> patientIds, String institutionId);
}
