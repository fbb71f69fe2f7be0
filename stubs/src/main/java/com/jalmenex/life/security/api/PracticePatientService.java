// Stand-in for the platform's API: security service interface PracticePatientService.
package com.jalmenex.life.security.api;

import com.jalmenex.life.shared.cdm.Patient;
import java.util.Collection;
import java.util.List;

public interface PracticePatientService {
    Collection<Patient> getPatientsByIdList(List<String> patientIds);
}
