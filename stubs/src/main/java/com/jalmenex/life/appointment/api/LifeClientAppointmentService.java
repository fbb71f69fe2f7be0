// Stand-in for the platform's API: appointment backend service for life clients.
package com.jalmenex.life.appointment.api;

public interface LifeClientAppointmentService {
    String getInstitutionIdByAppointmentId(String appointmentId);
}
