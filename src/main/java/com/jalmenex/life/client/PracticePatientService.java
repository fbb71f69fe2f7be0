/*
 * Declares one lookup that turns a list of patient ids into a collection of Patient records.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.shared.cdm.Patient;
import java.util.Collection;
import java.util.List;

public interface PracticePatientService extends LifeService {
    Collection<Patient> getPatientsByIdList(List<String> vxPatientUIds);
}
