// Stand-in for the platform's API: medical data model breastfeeding status.
package com.jalmenex.life.mdm.core;

public class BreastfeedingStatus {
    private CodedEntry code;
    private boolean value;

    public CodedEntry getCode() { return code; }
    public void setCode(CodedEntry code) { this.code = code; }
    public boolean isValue() { return value; }
    public void setValue(boolean value) { this.value = value; }
}
