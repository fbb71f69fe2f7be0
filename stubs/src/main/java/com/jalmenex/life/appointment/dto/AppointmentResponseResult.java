// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.communication.dto.Template;
import java.util.Collection;

public class AppointmentResponseResult {
    private AppointmentEncrypted encryptedAppointment;
    private Collection<Template> messageTemplates;
    private String elViAccessCodeToken;

    public AppointmentResponseResult() {
    }

    public AppointmentEncrypted getEncryptedAppointment() {
        return encryptedAppointment;
    }

    public void setEncryptedAppointment(AppointmentEncrypted encryptedAppointment) {
        this.encryptedAppointment = encryptedAppointment;
    }

    public Collection<Template> getMessageTemplates() {
        return messageTemplates;
    }

    public void setMessageTemplates(Collection<Template> messageTemplates) {
        this.messageTemplates = messageTemplates;
    }

    public String getElViAccessCodeToken() {
        return elViAccessCodeToken;
    }

    public void setElViAccessCodeToken(String elViAccessCodeToken) {
        this.elViAccessCodeToken = elViAccessCodeToken;
    }
}
