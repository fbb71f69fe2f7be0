// Stand-in for the platform's API: participant DTO MatchingRequestFilter.
package com.jalmenex.life.participant.dto;

import java.util.Collection;

public class MatchingRequestFilter {
    private Collection<MatchingRequestState> requestStates;
    private Collection<MatchingRequestContext> requestContexts;
    private Collection<String> patientUids;

    public Collection<MatchingRequestState> getRequestStates() {
        return requestStates;
    }

    public void setRequestStates(Collection<MatchingRequestState> requestStates) {
        this.requestStates = requestStates;
    }

    public Collection<MatchingRequestContext> getRequestContexts() {
        return requestContexts;
    }

    public void setRequestContexts(Collection<MatchingRequestContext> requestContexts) {
        this.requestContexts = requestContexts;
    }

    public Collection<String> getPatientUids() {
        return patientUids;
    }

    public void setPatientUids(Collection<String> patientUids) {
        this.patientUids = patientUids;
    }
}
