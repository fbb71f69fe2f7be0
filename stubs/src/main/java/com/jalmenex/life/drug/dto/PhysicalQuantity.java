// Stand-in for the platform's API: quantity with unit.
package com.jalmenex.life.drug.dto;

import com.jalmenex.life.catalogs.dto.CatalogEntry;
import java.math.BigDecimal;

public class PhysicalQuantity {
    private BigDecimal value;
    private CatalogEntry unit;
    private String textValue;

    public BigDecimal getValue() { return value; }
    public void setValue(BigDecimal value) { this.value = value; }

    public CatalogEntry getUnit() { return unit; }
    public void setUnit(CatalogEntry unit) { this.unit = unit; }

    public String getTextValue() { return textValue; }
    public void setTextValue(String textValue) { this.textValue = textValue; }
}
