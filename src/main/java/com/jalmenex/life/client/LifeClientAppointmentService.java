/*
 * Declares a lookup of an institution id from an appointment id.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;

public interface LifeClientAppointmentService extends LifeService {
    String getInstitutionIdByAppointmentId(String appointmentId);
}
