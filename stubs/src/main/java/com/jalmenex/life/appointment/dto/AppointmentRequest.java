// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class AppointmentRequest {
    private int requestId;
    private AppointmentEncrypted appointment;
    private String appointmentTypeId;
    private String oldAppointmentId;

    public AppointmentRequest() {
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public AppointmentEncrypted getAppointment() {
        return appointment;
    }

    public void setAppointment(AppointmentEncrypted appointment) {
        this.appointment = appointment;
    }

    public String getAppointmentTypeId() {
        return appointmentTypeId;
    }

    public void setAppointmentTypeId(String appointmentTypeId) {
        this.appointmentTypeId = appointmentTypeId;
    }

    public String getOldAppointmentId() {
        return oldAppointmentId;
    }

    public void setOldAppointmentId(String oldAppointmentId) {
        this.oldAppointmentId = oldAppointmentId;
    }
}
