/*
 * Declares batch create and update of patient groups and deletion by ExIds, plus lookup by id, by
 * ExIds and of all groups.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.prostorage.dto.PatientGroup;
import java.util.Collection;

public interface PatientGroupService extends LifeService {
    Collection<PatientGroup> createPatientGroups(Collection<PatientGroup> patientGroups);
    Collection<PatientGroup> updatePatientGroups(Collection<PatientGroup> patientGroups);
    /**
     * Deletion returns the affected groups as a collection rather than nothing.
     */
    Collection<PatientGroup> deletePatientGroups(Collection<String> patientGroupsExIds);
    PatientGroup getPatientGroupById(String patientGroupId);
    Collection<PatientGroup> findPatientGroupsByExIds(Collection<String> patientGroupsExIds);
    Collection<PatientGroup> getAllPatientGroups();
}
