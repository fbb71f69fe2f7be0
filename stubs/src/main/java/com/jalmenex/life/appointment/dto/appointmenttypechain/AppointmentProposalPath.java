// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto.appointmenttypechain;

public class AppointmentProposalPath {
    public AppointmentProposalPath() {
    }
}
