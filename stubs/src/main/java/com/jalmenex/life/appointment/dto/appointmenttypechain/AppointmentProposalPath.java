// Stand-in for the platform's API: appointment DTO (one free proposal per link of a chain, in link order).
package com.jalmenex.life.appointment.dto.appointmenttypechain;

import com.jalmenex.life.appointment.dto.AppointmentProposal;

import java.util.List;

public class AppointmentProposalPath {
    private List<AppointmentProposal> proposals;

    public List<AppointmentProposal> getProposals() { return proposals; }
    public void setProposals(List<AppointmentProposal> proposals) { this.proposals = proposals; }
}
