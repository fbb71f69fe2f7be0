/*
 * Finds which institution an appointment belongs to: it null-checks the appointment id and returns
 * the platform appointment API's answer unchanged.
 */
package com.jalmenex.life.client;

import javax.annotation.Nonnull;

import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;

/**
 * Implementation of LifeClientAppointmentService.
 */

public class LifeClientAppointmentServiceImpl
    implements LifeClientAppointmentService {
  /**
   * Fully qualified because the platform service has the same simple name as the interface
   * implemented here.
   */
  private final com.jalmenex.life.appointment.api.LifeClientAppointmentService
      clientAppointmentService;

  public LifeClientAppointmentServiceImpl(
      final com.jalmenex.life.appointment.api.LifeClientAppointmentService
          clientAppointmentService) {
    this.clientAppointmentService = clientAppointmentService;
  }

  @Nonnull
  @Override
  public String getInstitutionIdByAppointmentId(
      @Nonnull final String appointmentId) {
    checkNotNull(appointmentId,
        "The appointment id should not be null.");
    return clientAppointmentService.getInstitutionIdByAppointmentId(
        appointmentId);

  }

  @Override
  public String getServiceName() {
    return "LifeClientAppointmentService";
  }
}
