// Stand-in for the platform's API: free slots of a calendar.
package com.jalmenex.life.appointment.dto;

import java.util.List;

public class CalendarView {
    private List<AppointmentProposal> proposals;

    public List<AppointmentProposal> getProposals() { return proposals; }
    public void setProposals(List<AppointmentProposal> proposals) { this.proposals = proposals; }
}
