// Stand-in for the platform's API: security DTO PatientEnrollmentConfirmation.
package com.jalmenex.life.security.dto;

public class PatientEnrollmentConfirmation {
}
