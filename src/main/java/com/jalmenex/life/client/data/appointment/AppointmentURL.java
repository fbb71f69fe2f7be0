package com.jalmenex.life.client.data.appointment;

/** What an appointment link in a mail points to. */
public enum AppointmentURL {
    PATIENT_APPOINTMENT_DISPLAY, CHAINED_APPOINTMENTS_DISPLAY, AD_HOC_APPOINTMENT_DISPLAY, AD_HOC_APPOINTMENT_SHORT
}
