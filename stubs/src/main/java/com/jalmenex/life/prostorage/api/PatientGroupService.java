// Stand-in for the platform's API: prostorage service interface PatientGroupService.
package com.jalmenex.life.prostorage.api;

import com.jalmenex.life.prostorage.dto.PatientGroup;
import java.util.Collection;

public interface PatientGroupService {
    Collection<PatientGroup> createPatientGroups(Collection<PatientGroup> patientGroups);
    Collection<PatientGroup> updatePatientGroups(Collection<PatientGroup> patientGroups);
    Collection<PatientGroup> deletePatientGroups(Collection<String> exIds);
    PatientGroup getPatientGroupById(String id);
    Collection<PatientGroup> findPatientGroupsByExIds(Collection<String> exIds);
    Collection<PatientGroup> getAllPatientGroups();
}
