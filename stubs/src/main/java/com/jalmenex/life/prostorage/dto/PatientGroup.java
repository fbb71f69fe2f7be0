// Stand-in for the platform's API: prostorage DTO PatientGroup.
package com.jalmenex.life.prostorage.dto;

public class PatientGroup {
    private String id;
    private String exId;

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
}
