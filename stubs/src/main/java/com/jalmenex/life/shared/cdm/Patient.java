// Stand-in for the platform's API: shared data model patient.
package com.jalmenex.life.shared.cdm;

public class Patient {
    private String cgmId;
    private String cgmNumber;
    private Person personalData;
    private InsuranceData insuranceData;

    public String getCgmId() { return cgmId; }
    public void setCgmId(String cgmId) { this.cgmId = cgmId; }
    public String getCgmNumber() { return cgmNumber; }
    public void setCgmNumber(String cgmNumber) { this.cgmNumber = cgmNumber; }
    public Person getPersonalData() { return personalData; }
    public void setPersonalData(Person personalData) { this.personalData = personalData; }
    public InsuranceData getInsuranceData() { return insuranceData; }
    public void setInsuranceData(InsuranceData insuranceData) { this.insuranceData = insuranceData; }
}
