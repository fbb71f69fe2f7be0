// Stand-in for the platform's API: shared data model organization identification (type and value).
package com.jalmenex.life.shared.cdm;

public class OrganizationIdentification {
    private String type;
    private String value;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
