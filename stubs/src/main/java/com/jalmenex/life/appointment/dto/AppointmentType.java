// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import java.util.Map;

public class AppointmentType {
    private String id;
    private String exId;
    private String name;
    private String physicianId;
    private String physicianExId;
    private String physicianName;
    private String locationName;
    private String locationExId;
    private String additionalInfo;
    private String confirmationNote;
    private Map<String, String> properties;

    public AppointmentType() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExId() {
        return exId;
    }

    public void setExId(String exId) {
        this.exId = exId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhysicianId() {
        return physicianId;
    }

    public void setPhysicianId(String physicianId) {
        this.physicianId = physicianId;
    }

    public String getPhysicianExId() {
        return physicianExId;
    }

    public void setPhysicianExId(String physicianExId) {
        this.physicianExId = physicianExId;
    }

    public String getPhysicianName() {
        return physicianName;
    }

    public void setPhysicianName(String physicianName) {
        this.physicianName = physicianName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationExId() {
        return locationExId;
    }

    public void setLocationExId(String locationExId) {
        this.locationExId = locationExId;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getConfirmationNote() {
        return confirmationNote;
    }

    public void setConfirmationNote(String confirmationNote) {
        this.confirmationNote = confirmationNote;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
