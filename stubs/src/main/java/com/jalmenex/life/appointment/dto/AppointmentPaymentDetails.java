// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class AppointmentPaymentDetails {
    private String appointmentId;
    private String physicianId;
    private String patientCgmId;
    private String amount;
    private String currency;
    private String cancellationReason;

    public AppointmentPaymentDetails() {
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getPhysicianId() {
        return physicianId;
    }

    public void setPhysicianId(String physicianId) {
        this.physicianId = physicianId;
    }

    public String getPatientCgmId() {
        return patientCgmId;
    }

    public void setPatientCgmId(String patientCgmId) {
        this.patientCgmId = patientCgmId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCancellationReason() {
        return cancellationReason;
    }

    public void setCancellationReason(String cancellationReason) {
        this.cancellationReason = cancellationReason;
    }
}
