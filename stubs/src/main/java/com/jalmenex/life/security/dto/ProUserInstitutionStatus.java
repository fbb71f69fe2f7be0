// Stand-in for the platform's API: security enum ProUserInstitutionStatus.
package com.jalmenex.life.security.dto;

public enum ProUserInstitutionStatus {
    ACTIVE, DEACTIVATED, PASSWORD_RESET, PENDING, SECOND_FACTOR_RESET
}
