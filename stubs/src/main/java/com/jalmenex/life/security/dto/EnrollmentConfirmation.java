// Stand-in for the platform's API: security DTO EnrollmentConfirmation.
package com.jalmenex.life.security.dto;

public class EnrollmentConfirmation {
}
