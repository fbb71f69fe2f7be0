// Stand-in for the platform's API: medical data model pregnancy status.
package com.jalmenex.life.mdm.core;

public class PregnancyStatus {
    private CodedEntry code;
    private boolean value;

    public CodedEntry getCode() { return code; }
    public void setCode(CodedEntry code) { this.code = code; }
    public boolean isValue() { return value; }
    public void setValue(boolean value) { this.value = value; }
}
