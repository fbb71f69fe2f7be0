// Stand-in for the platform's API: medical data model laboratory result.
package com.jalmenex.life.mdm.core.lab;

import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.UnitValue;

public class Result {
    private CodedEntry code;
    private UnitValue value;

    public CodedEntry getCode() { return code; }
    public void setCode(CodedEntry code) { this.code = code; }
    public UnitValue getValue() { return value; }
    public void setValue(UnitValue value) { this.value = value; }
}
