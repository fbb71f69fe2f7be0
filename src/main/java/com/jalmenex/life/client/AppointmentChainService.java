/*
 * Declares client operations on chains of linked appointments: requesting a chain, and creating,
 * processing into a new status and adjusting chained appointments. Each method returns a
 * collection of appointments, and three of them also take one.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.client.data.appointment.AdjustAppointmentChainRequest;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.RequestAppointmentChain;
import com.jalmenex.life.core.LifeService;
import java.util.Collection;

public interface AppointmentChainService extends LifeService {
    Collection<Appointment> requestAppointmentsChain(RequestAppointmentChain requestAppointmentChain);
    Collection<Appointment> processChainedAppointments(Collection<Appointment> appointments, AppointmentStatus status, boolean skipNotification);
    /**
     * The two flags, one for notifying the patient and one for keeping patient data, are plain
     * booleans with no default, so every caller must choose both.
     */
    Collection<Appointment> createChainedAppointments(Collection<Appointment> appointments, boolean notifyPatient, boolean forceKeepPatientData);
    Collection<Appointment> adjustChainedAppointmentsPractice(Collection<Appointment> inputAppointments, boolean skipNotification);
    /**
     * Takes its input bundled in one request object, unlike the practice variant above, which
     * takes the appointments directly.
     */
    Collection<Appointment> adjustChainedAppointments(AdjustAppointmentChainRequest adjustAppointmentChainRequest);
}
