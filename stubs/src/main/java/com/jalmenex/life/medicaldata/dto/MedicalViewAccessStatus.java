// Stand-in for the platform's API: state of a medical view access.
package com.jalmenex.life.medicaldata.dto;

public enum MedicalViewAccessStatus {
    REQUESTED, GRANTED, CREDENTIAL
}
