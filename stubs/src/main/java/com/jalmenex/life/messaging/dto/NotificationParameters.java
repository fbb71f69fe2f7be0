// Stand-in for the platform's API: filler names of notification templates.
package com.jalmenex.life.messaging.dto;

public enum NotificationParameters {
    BOOKING_PRACTICE, COMMENT, DATE, GENDER, ICS, LINK, NEWDATE, NEWTIME, OLDDATE, OLDTIME, PATIENT, PATIENTFIRSTNAME, PATIENTSECONDNAME, PHYSICIAN, SALUTATION, TIME, TITLE
}
