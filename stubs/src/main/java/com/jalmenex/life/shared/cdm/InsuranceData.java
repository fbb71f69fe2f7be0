// Stand-in for the platform's API: shared data model insurance data of a patient.
package com.jalmenex.life.shared.cdm;

public class InsuranceData {
    private String insuranceName;
    private boolean privateInsurance;

    public String getInsuranceName() { return insuranceName; }
    public void setInsuranceName(String insuranceName) { this.insuranceName = insuranceName; }
    public boolean isPrivateInsurance() { return privateInsurance; }
    public void setPrivateInsurance(boolean privateInsurance) { this.privateInsurance = privateInsurance; }
}
