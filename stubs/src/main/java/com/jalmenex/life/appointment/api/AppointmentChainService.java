// Stand-in for the platform's API: appointment chain backend service.
package com.jalmenex.life.appointment.api;

import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentRequest;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainResponseResult;
import com.jalmenex.life.appointment.dto.appointmenttypechain.RequestAppointmentChainResponse;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface AppointmentChainService {
    RequestAppointmentChainResponse requestAppointmentsChain(List<AppointmentRequest> requests);

    RequestAppointmentChainResponse adjustChainedAppointments(List<AppointmentRequest> requests);

    Collection<AppointmentChainResponseResult> processChainedAppointments(Collection<AppointmentEncrypted> appointments, boolean skipNotification);

    Collection<AppointmentChainResponseResult> createChainedAppointments(Collection<AppointmentEncrypted> appointments);

    Collection<AppointmentChainResponseResult> adjustChainedAppointmentsPractice(Collection<AppointmentEncrypted> appointments, Map<String, AppointmentChangeType> changeTypes, boolean skipNotification);
}
