// Stand-in for the platform's API: medical data model insurance data of a profile.
package com.jalmenex.life.mdm.core.personal;

import com.jalmenex.life.mdm.core.CodedEntry;

public class InsuranceData {
    private String insuranceName;
    private boolean privateInsurance;
    private CodedEntry insurantStatus;
    private String insuredPersonNumber;

    public String getInsuranceName() { return insuranceName; }
    public void setInsuranceName(String insuranceName) { this.insuranceName = insuranceName; }
    public boolean isPrivateInsurance() { return privateInsurance; }
    public void setPrivateInsurance(boolean privateInsurance) { this.privateInsurance = privateInsurance; }
    public CodedEntry getInsurantStatus() { return insurantStatus; }
    public void setInsurantStatus(CodedEntry insurantStatus) { this.insurantStatus = insurantStatus; }
    public String getInsuredPersonNumber() { return insuredPersonNumber; }
    public void setInsuredPersonNumber(String insuredPersonNumber) { this.insuredPersonNumber = insuredPersonNumber; }
}
