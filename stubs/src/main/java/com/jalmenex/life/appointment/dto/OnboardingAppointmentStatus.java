// Stand-in for the platform's API: appointment enum.
package com.jalmenex.life.appointment.dto;

public enum OnboardingAppointmentStatus {
    CANCELLED, CANCELLED_PROCESSED, CONFIRMED, CONFIRMED_PROCESSED
}
