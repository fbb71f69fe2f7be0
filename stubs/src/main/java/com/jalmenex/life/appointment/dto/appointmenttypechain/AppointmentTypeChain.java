// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto.appointmenttypechain;

public class AppointmentTypeChain {
    private String id;

    public AppointmentTypeChain() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
