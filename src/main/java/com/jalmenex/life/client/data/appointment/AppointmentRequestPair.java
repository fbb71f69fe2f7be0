/*
 * Keeps an Appointment next to the AppointmentRequest built for it, so both travel as one value.
 * Nothing here checks that the two match.
 */
package com.jalmenex.life.client.data.appointment;

import com.jalmenex.life.appointment.dto.AppointmentRequest;

/** An appointment and the encrypted request built for it. */
public class AppointmentRequestPair {
    private Appointment appointment;
    /**
     * Set through its own setter, separately from the appointment, so either side may be null.
     */
    private AppointmentRequest appointmentRequest;

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public AppointmentRequest getAppointmentRequest() {
        return appointmentRequest;
    }

    public void setAppointmentRequest(AppointmentRequest appointmentRequest) {
        this.appointmentRequest = appointmentRequest;
    }

}
