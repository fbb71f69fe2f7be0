// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.communication.dto.Template;

public class RequestAppointmentResponse {
    private int requestId;
    private AppointmentEncrypted appointmentEncrypted;
    private AppointmentEncrypted originalAppointment;
    private Template messageTemplate;
    private String elViAccessCodeToken;

    public RequestAppointmentResponse() {
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public AppointmentEncrypted getAppointmentEncrypted() {
        return appointmentEncrypted;
    }

    public void setAppointmentEncrypted(AppointmentEncrypted appointmentEncrypted) {
        this.appointmentEncrypted = appointmentEncrypted;
    }

    public AppointmentEncrypted getOriginalAppointment() {
        return originalAppointment;
    }

    public void setOriginalAppointment(AppointmentEncrypted originalAppointment) {
        this.originalAppointment = originalAppointment;
    }

    public Template getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(Template messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getElViAccessCodeToken() {
        return elViAccessCodeToken;
    }

    public void setElViAccessCodeToken(String elViAccessCodeToken) {
        this.elViAccessCodeToken = elViAccessCodeToken;
    }
}
