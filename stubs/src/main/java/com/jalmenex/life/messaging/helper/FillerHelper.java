// Stand-in for the platform's API: helper filling the patient fillers of a messaging template.
package com.jalmenex.life.messaging.helper;

import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.NotificationParameters;
import com.jalmenex.life.shared.cdm.Person;
import java.util.HashMap;
import java.util.Map;

public final class FillerHelper {

    private FillerHelper() {
    }

    /** A new, modifiable map with the salutation, title, names and gender of the patient; empty for none. */
    public static Map<String, FillerEntry> mapPatientFillers(Person patient) {
        Map<String, FillerEntry> fillers = new HashMap<>();
        if (patient == null) return fillers;
        put(fillers, NotificationParameters.SALUTATION, patient.getSalutation());
        put(fillers, NotificationParameters.TITLE, patient.getTitle() != null ? patient.getTitle() : "");
        put(fillers, NotificationParameters.PATIENTFIRSTNAME, patient.getGivenName());
        put(fillers, NotificationParameters.PATIENTSECONDNAME, patient.getFamilyName());
        put(fillers, NotificationParameters.GENDER,
                patient.getGender() != null ? patient.getGender().getCode() : "UNKNOWN");
        return fillers;
    }

    private static void put(Map<String, FillerEntry> fillers, NotificationParameters key, String value) {
        if (value != null) fillers.put(key.name(), new FillerString(value));
    }
}
