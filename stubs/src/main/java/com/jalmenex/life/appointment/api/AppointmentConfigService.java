// Stand-in for the platform's API: appointment configuration backend service.
package com.jalmenex.life.appointment.api;

import com.jalmenex.life.appointment.dto.Calendar;
import java.util.Collection;
import java.util.Map;
import org.joda.time.DateTime;

public interface AppointmentConfigService {
    Map<String, String> findPropertyValueForAppointmentTypes(Collection<String> appointmentTypeIds, String property);

    Calendar findCalendarByExId(String calendarExId);

    Long getCountAllAppointments(String institutionId, DateTime from, DateTime until);
}
