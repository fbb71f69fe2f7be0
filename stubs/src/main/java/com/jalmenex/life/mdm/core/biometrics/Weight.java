// Stand-in for the platform's API: medical data object "core.biometrics.weight".
package com.jalmenex.life.mdm.core.biometrics;

import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.UnitValue;

public class Weight {
    private CodedEntry code;
    private UnitValue value;

    public CodedEntry getCode() { return code; }
    public void setCode(CodedEntry code) { this.code = code; }
    public UnitValue getValue() { return value; }
    public void setValue(UnitValue value) { this.value = value; }
}
