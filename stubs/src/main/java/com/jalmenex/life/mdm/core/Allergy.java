// Stand-in for the platform's API: medical data object "core.allergy".
package com.jalmenex.life.mdm.core;

public class Allergy {
    private CodedEntry code;
    private String description;

    public CodedEntry getCode() { return code; }
    public void setCode(CodedEntry code) { this.code = code; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
