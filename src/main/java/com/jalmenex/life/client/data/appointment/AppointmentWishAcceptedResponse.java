/*
 * Returns an AppointmentWish together with an Appointment in one bean. The two are set separately,
 * and nothing here links them by id.
 */
package com.jalmenex.life.client.data.appointment;

/** An accepted appointment wish and the appointment created from it. */
public class AppointmentWishAcceptedResponse {
    private AppointmentWish appointmentWish;
    /**
     * Unlike the wish beside it, this Appointment compares equal to another instance that carries
     * the same id.
     */
    private Appointment appointment;

    public AppointmentWish getAppointmentWish() {
        return appointmentWish;
    }

    public void setAppointmentWish(AppointmentWish appointmentWish) {
        this.appointmentWish = appointmentWish;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

}
