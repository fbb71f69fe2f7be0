// Stand-in for the platform's API: medical data model emergency PIN entry (part of emergency Settings).
package com.jalmenex.life.mdm.emergency;

import org.joda.time.DateTime;

public class Pin {
    private String name;
    private String emergencyPin;
    private String mounting;
    private DateTime date;
    private boolean active;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmergencyPin() { return emergencyPin; }
    public void setEmergencyPin(String emergencyPin) { this.emergencyPin = emergencyPin; }
    public String getMounting() { return mounting; }
    public void setMounting(String mounting) { this.mounting = mounting; }
    public DateTime getDate() { return date; }
    public void setDate(DateTime date) { this.date = date; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
