// Stand-in for the platform's API: appointment enum.
package com.jalmenex.life.appointment.dto;

public enum AppointmentChangeType {
    INTERNAL, APPOINTMENT_TYPE_CHANGED, REMINDER_CHANGED, DOCUMENTS_ADDED, NOTE, PATIENT, PATIENT_CHANGED, PATIENT_ADDED, PATIENT_DELETE
}
