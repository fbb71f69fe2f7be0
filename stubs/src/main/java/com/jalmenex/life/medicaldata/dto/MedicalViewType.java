// Stand-in for the platform's API: kind of medical view.
package com.jalmenex.life.medicaldata.dto;

public enum MedicalViewType {
    MASTER, AMTS, LABEL
}
