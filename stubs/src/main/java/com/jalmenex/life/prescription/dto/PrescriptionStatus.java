// Stand-in for the platform's API: prescription status.
package com.jalmenex.life.prescription.dto;

public enum PrescriptionStatus {
    REQUESTED, ISSUED, REJECTED, CANCELLED, MIXED
}
