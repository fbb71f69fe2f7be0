package com.jalmenex.life.appointment;

import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;

import javax.annotation.Nonnull;

public class AppointmentAdHocUtils {

    private AppointmentAdHocUtils() {
    }

    /**
     * Sets the ad hoc secret of the given appointment based on the patient it refers to.
     *
     * @param appointment the appointment to set the ad hoc secret for
     */
    public static void setAdHocSecretIfPossible(@Nonnull Appointment appointment) {
        // Always replaces the appointment's current ad hoc secret with the value derived from its
        // patient.
        appointment.setAdHocSecret(AdHocUtils.getAdHocSecret(appointment.getPatient()));
    }

}
