// Stand-in for the platform's API: status of identification data at an insurance.
package com.jalmenex.life.invoice.dto;

public enum IdentificationDataStatus {
    PRESENT, NOT_PRESENT
}
