// Stand-in for the platform's API: medical data model identifier (system and value).
package com.jalmenex.life.mdm.core;

public class Identifier {
    private String systemName;
    private String systemOid;
    private String value;

    public String getSystemName() { return systemName; }
    public void setSystemName(String systemName) { this.systemName = systemName; }
    public String getSystemOid() { return systemOid; }
    public void setSystemOid(String systemOid) { this.systemOid = systemOid; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
