// Stand-in for the platform's API: medical data object in the emergency data set, with its key under the emergency key.
package com.jalmenex.life.medicaldata.dto;

public class EmergencyEntry {
    private String mdoId;
    private byte[] emergencyKey;

    public String getMdoId() { return mdoId; }
    public void setMdoId(String mdoId) { this.mdoId = mdoId; }
    public byte[] getEmergencyKey() { return emergencyKey; }
    public void setEmergencyKey(byte[] emergencyKey) { this.emergencyKey = emergencyKey; }
}
