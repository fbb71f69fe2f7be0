// Stand-in for the platform's API: free slots found, by the practice (cgmUid) that offers them, and how many in all.
package com.jalmenex.life.appointment.dto;

import java.util.List;
import java.util.Map;

public class AppointmentSearchResult {
    private long total;
    private Map<String, List<AppointmentProposal>> proposals;

    public long getTotal() { return total; }
    public void setTotal(long total) { this.total = total; }
    public Map<String, List<AppointmentProposal>> getProposals() { return proposals; }
    public void setProposals(Map<String, List<AppointmentProposal>> proposals) { this.proposals = proposals; }
}
