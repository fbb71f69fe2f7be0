// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto.appointmenttypechain;

import com.jalmenex.life.appointment.dto.RequestAppointmentResponse;
import com.jalmenex.life.communication.dto.Template;
import java.util.Collection;

public class RequestAppointmentChainResponse {
    private Collection<RequestAppointmentResponse> requestedAppointments;
    private Template messageTemplate;

    public RequestAppointmentChainResponse() {
    }

    public Collection<RequestAppointmentResponse> getRequestedAppointments() {
        return requestedAppointments;
    }

    public void setRequestedAppointments(Collection<RequestAppointmentResponse> requestedAppointments) {
        this.requestedAppointments = requestedAppointments;
    }

    public Template getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(Template messageTemplate) {
        this.messageTemplate = messageTemplate;
    }
}
