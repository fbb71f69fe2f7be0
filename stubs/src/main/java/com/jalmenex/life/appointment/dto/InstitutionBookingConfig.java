// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import java.util.List;

public class InstitutionBookingConfig {
    private List<Physician> physicians;
    private List<Location> locations;
    private List<AppointmentType> appointmentTypes;

    public InstitutionBookingConfig() {
    }

    public List<Physician> getPhysicians() {
        return physicians;
    }

    public void setPhysicians(List<Physician> physicians) {
        this.physicians = physicians;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public List<AppointmentType> getAppointmentTypes() {
        return appointmentTypes;
    }

    public void setAppointmentTypes(List<AppointmentType> appointmentTypes) {
        this.appointmentTypes = appointmentTypes;
    }
}
