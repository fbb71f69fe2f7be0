// Stand-in for the platform's API: appointment backend service.
package com.jalmenex.life.appointment.api;

public interface CalendarAccessService {
}
