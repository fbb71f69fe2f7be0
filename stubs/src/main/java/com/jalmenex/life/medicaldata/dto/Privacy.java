// Stand-in for the platform's API: privacy of a medical data object towards recipients.
package com.jalmenex.life.medicaldata.dto;

public enum Privacy {
    DEFAULT, GRANT, DENY
}
