// Stand-in for the platform's API: participant enum MatchingRequestState.
package com.jalmenex.life.participant.dto;

public enum MatchingRequestState {
    ACCEPTED, PENDING, REJECTED
}
