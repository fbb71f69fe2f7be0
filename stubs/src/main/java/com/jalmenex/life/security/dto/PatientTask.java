// Stand-in for the platform's API: security enum PatientTask.
package com.jalmenex.life.security.dto;

public enum PatientTask {
    ACCOUNT_RESET, ACCOUNT_RESET_PRO, PASSWORD_UNLOCK, PASSWORD_UNLOCK_AND_CHANGE
}
