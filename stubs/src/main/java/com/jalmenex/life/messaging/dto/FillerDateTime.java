// Stand-in for the platform's API: date-time filler of a messaging template.
package com.jalmenex.life.messaging.dto;

import org.joda.time.DateTime;

public class FillerDateTime extends FillerEntry {
    private DateTime value;

    public FillerDateTime() {
    }

    public FillerDateTime(DateTime value) {
        this.value = value;
    }

    public DateTime getValue() { return value; }
    public void setValue(DateTime value) { this.value = value; }
}
