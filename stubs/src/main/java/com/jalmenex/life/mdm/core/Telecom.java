// Stand-in for the platform's API: medical data model telecom entry.
package com.jalmenex.life.mdm.core;

public class Telecom {
    private CodedEntry type;
    private String telecomData;

    public CodedEntry getType() { return type; }
    public void setType(CodedEntry type) { this.type = type; }
    public String getTelecomData() { return telecomData; }
    public void setTelecomData(String telecomData) { this.telecomData = telecomData; }
}
