// Stand-in for the platform's API: participant enum InstitutionConfigOption.
package com.jalmenex.life.participant.dto;

public enum InstitutionConfigOption {
    askForPatientInsuranceType, offerWithdrawn, sharedCalendarConfig, timezone, useAdjustAppointmentDirectConnection, useLiveBooking, website, zipPatientIndex
}
