package com.jalmenex.life.appointment;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.shared.cdm.Patient;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolve and buffer the Appointments feature of patients
 */
public class PatientAppointmentFeatureMapping {
    /** The key is the cgmId and the value indicates of this patient has appointment feature */
    private Map<String, Boolean> hasFeatureMap = new HashMap<String, Boolean>();

    /**
     * Determine whether a patient has an appointment feature.
     *
     * @param patient The Patient
     * @param shell   Shell
     * @return true if the patient has feature otherwise false, also false if the patient or its cgmId is null
     */
    public Boolean hasAppointmentFeature(Patient patient, Shell shell) {
        // Null input returns false and is not cached.
        if (null == patient || null == patient.getCgmId()) {
            return false;
        }
        // Results are cached per instance for its whole lifetime, keyed by cgm id, so later
        // backend changes are not seen.
        Boolean hasFeature = hasFeatureMap.get(patient.getCgmId());
        if (hasFeature != null) {
            return hasFeature;
        }
        // resolve from backend
        hasFeature = AppointmentUtils.hasAppointmentFeature(patient, shell);
        // put to buffer
        hasFeatureMap.put(patient.getCgmId(), hasFeature);
        return hasFeature;
    }
}
