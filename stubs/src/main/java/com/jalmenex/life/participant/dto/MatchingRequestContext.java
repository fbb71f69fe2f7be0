// Stand-in for the platform's API: participant DTO MatchingRequestContext.
package com.jalmenex.life.participant.dto;

public class MatchingRequestContext {
}
