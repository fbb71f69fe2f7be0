// Stand-in for the platform's API: text filler of a messaging template.
package com.jalmenex.life.messaging.dto;

public class FillerString extends FillerEntry {
    private String value;

    public FillerString() {
    }

    public FillerString(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
