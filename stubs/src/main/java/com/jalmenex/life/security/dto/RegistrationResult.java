// Stand-in for the platform's API: security DTO RegistrationResult.
package com.jalmenex.life.security.dto;

public class RegistrationResult {
    private String cgmId;
    private String cgmNumber;

    public String getCgmId() {
        return cgmId;
    }

    public void setCgmId(String cgmId) {
        this.cgmId = cgmId;
    }

    public String getCgmNumber() {
        return cgmNumber;
    }

    public void setCgmNumber(String cgmNumber) {
        this.cgmNumber = cgmNumber;
    }
}
