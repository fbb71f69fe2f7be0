// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto.appointmenttypechain;

import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.communication.dto.Template;
import java.util.Collection;

public class AppointmentChainResponseResult {
    private Collection<AppointmentEncrypted> appointmentsEncrypted;
    private Template messageTemplate;

    public AppointmentChainResponseResult() {
    }

    public Collection<AppointmentEncrypted> getAppointmentsEncrypted() {
        return appointmentsEncrypted;
    }

    public void setAppointmentsEncrypted(Collection<AppointmentEncrypted> appointmentsEncrypted) {
        this.appointmentsEncrypted = appointmentsEncrypted;
    }

    public Template getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(Template messageTemplate) {
        this.messageTemplate = messageTemplate;
    }
}
