// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto.appointmenttypechain;

import com.jalmenex.life.appointment.dto.AppointmentProposal;
import java.util.Collection;

public class AppointmentProposalPathsRequest {
    private String chainId;
    private Collection<AppointmentProposal> startingProposals;

    public AppointmentProposalPathsRequest() {
    }

    public String getChainId() {
        return chainId;
    }

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    public Collection<AppointmentProposal> getStartingProposals() {
        return startingProposals;
    }

    public void setStartingProposals(Collection<AppointmentProposal> startingProposals) {
        this.startingProposals = startingProposals;
    }
}
