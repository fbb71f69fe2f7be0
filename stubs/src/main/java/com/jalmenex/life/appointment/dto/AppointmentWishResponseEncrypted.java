// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class AppointmentWishResponseEncrypted {
    private AppointmentWishEncrypted appointmentWishEncrypted;
    private String mailTokenId;
    private AppointmentResponseResult appointmentResponseResult;

    public AppointmentWishResponseEncrypted() {
    }

    public AppointmentWishEncrypted getAppointmentWishEncrypted() {
        return appointmentWishEncrypted;
    }

    public void setAppointmentWishEncrypted(AppointmentWishEncrypted appointmentWishEncrypted) {
        this.appointmentWishEncrypted = appointmentWishEncrypted;
    }

    public String getMailTokenId() {
        return mailTokenId;
    }

    public void setMailTokenId(String mailTokenId) {
        this.mailTokenId = mailTokenId;
    }

    public AppointmentResponseResult getAppointmentResponseResult() {
        return appointmentResponseResult;
    }

    public void setAppointmentResponseResult(AppointmentResponseResult appointmentResponseResult) {
        this.appointmentResponseResult = appointmentResponseResult;
    }
}
