// Stand-in for the platform's API: custom prescription delivery option.
package com.jalmenex.life.prescription.dto;

public class CustomDeliveryOption {
    private String value;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
