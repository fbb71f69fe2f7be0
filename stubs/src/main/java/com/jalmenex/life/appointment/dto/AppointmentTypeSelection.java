// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class AppointmentTypeSelection {
    private String physicianExId;

    public AppointmentTypeSelection() {
    }

    public String getPhysicianExId() {
        return physicianExId;
    }

    public void setPhysicianExId(String physicianExId) {
        this.physicianExId = physicianExId;
    }
}
