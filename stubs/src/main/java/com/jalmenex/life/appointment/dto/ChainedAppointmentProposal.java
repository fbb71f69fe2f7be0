// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

public class ChainedAppointmentProposal extends AppointmentProposal {
    private String oldAppointmentId;
    private String oldTypeId;
    private String chainGroupId;

    public ChainedAppointmentProposal() {
    }

    public String getOldAppointmentId() {
        return oldAppointmentId;
    }

    public void setOldAppointmentId(String oldAppointmentId) {
        this.oldAppointmentId = oldAppointmentId;
    }

    public String getOldTypeId() {
        return oldTypeId;
    }

    public void setOldTypeId(String oldTypeId) {
        this.oldTypeId = oldTypeId;
    }

    public String getChainGroupId() {
        return chainGroupId;
    }

    public void setChainGroupId(String chainGroupId) {
        this.chainGroupId = chainGroupId;
    }
}
