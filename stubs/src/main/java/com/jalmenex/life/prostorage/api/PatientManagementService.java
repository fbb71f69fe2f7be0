// Stand-in for the platform's API: prostorage service interface PatientManagementService.
package com.jalmenex.life.prostorage.api;

import com.jalmenex.life.prostorage.dto.PatientEncrypted;
import com.jalmenex.life.prostorage.dto.PatientIndexBlobEncrypted;
import com.jalmenex.life.prostorage.dto.PatientIndexEncrypted;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

public interface PatientManagementService {
    Collection<PatientEncrypted> createPatients(Collection<PatientEncrypted> patients);
    Collection<PatientEncrypted> updatePatients(Collection<PatientEncrypted> patients);
    void deletePatients(Collection<String> patientIds);
    List<String> deletePatientsByExId(Collection<String> exIds);
    List<PatientIndexEncrypted> findAllPatientIndices(String institutionId, DateTime since);
    Collection<PatientEncrypted> findChangedPatients(DateTime since, String appId);
    PatientIndexBlobEncrypted findPatientIndexBlob();
    DateTime findPatientIndexBlobModifiedOn();
    Collection<PatientEncrypted> findPatientsByExId(Collection<String> exIds);
    List<PatientEncrypted> findPatientsById(List<String> ids, Boolean includeDeleted);
    PatientEncrypted getPatientById(String id, Boolean includeDeleted);
    Map<String, Boolean> patientsExist(Collection<String> cgmIds);
    PatientIndexBlobEncrypted updatePatientIndexBlob(PatientIndexBlobEncrypted blob);
}
