// Stand-in for the platform's API: medical data object "emergency.Settings".
package com.jalmenex.life.mdm.emergency;

import java.util.List;
import org.joda.time.DateTime;

public class Settings {
    private byte[] emergencyKey;
    private List<Pin> emergencyPins;
    private DateTime lastModificationDate;

    public byte[] getEmergencyKey() { return emergencyKey; }
    public void setEmergencyKey(byte[] emergencyKey) { this.emergencyKey = emergencyKey; }
    public List<Pin> getEmergencyPins() { return emergencyPins; }
    public void setEmergencyPins(List<Pin> emergencyPins) { this.emergencyPins = emergencyPins; }
    public DateTime getLastModificationDate() { return lastModificationDate; }
    public void setLastModificationDate(DateTime lastModificationDate) { this.lastModificationDate = lastModificationDate; }
}
