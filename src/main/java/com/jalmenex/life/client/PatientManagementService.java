/*
 * Declares client operations on patients: batch create and update, deletion by id or ExId, lookups
 * by id and ExId, paged search and filter with a sort order, changes since a time for an app,
 * merging two patients, and an existence check per cgm id.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.PatientFilter;
import com.jalmenex.life.client.data.prostorage.Patient;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.core.LifeService;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PatientManagementService extends LifeService {
    Collection<Patient> createPatients(Collection<Patient> patients);
    Collection<Patient> updatePatients(Collection<Patient> patients);
    void deletePatients(Collection<String> patientIds);
    void deletePatientsByExId(Collection<String> patientExIds);
    /**
     * includeDeleted is a Boolean object, so null can be passed as well as true or false.
     */
    Patient getPatientById(String patientId, Boolean includeDeleted);
    List<Patient> searchPatients(ListPage listPage, String familyAndFirstName, LocalDate dateOfBirth, String insuredPersonNumber, String phoneNumber, String[] sortOrder);
    List<Patient> findByFilter(ListPage listPage, PatientFilter filter, String[] sortOrder);
    List<Patient> findPatientsById(List<String> patientIds, Boolean includeDeleted);
    Collection<Patient> findPatientsByExId(Collection<String> patientExIds);
    Collection<Patient> findChangedPatients(DateTime since, String appId);
    /**
     * The merge takes the patient to keep as an object but the one to remove only by uid.
     */
    Patient mergePatients(Patient patientToKeep, String patientToRemoveUid);
    Collection<Patient> findPatientsWithACgmId(ListPage listPage);
    Map<String, Boolean> patientsExist(Collection<String> cgmIds);
}
