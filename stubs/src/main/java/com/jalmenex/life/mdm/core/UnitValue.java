// Stand-in for the platform's API: medical data model value with unit.
package com.jalmenex.life.mdm.core;

import java.math.BigDecimal;

public class UnitValue {
    private BigDecimal value;
    private String valueText;
    private String unit;
    private CodedEntry unitCoding;

    public BigDecimal getValue() { return value; }
    public void setValue(BigDecimal value) { this.value = value; }
    public String getValueText() { return valueText; }
    public void setValueText(String valueText) { this.valueText = valueText; }
    public String getUnit() { return unit; }
    public void setUnit(String unit) { this.unit = unit; }
    public CodedEntry getUnitCoding() { return unitCoding; }
    public void setUnitCoding(CodedEntry unitCoding) { this.unitCoding = unitCoding; }
}
