// Stand-in for the platform's API: participant service interface BlacklistParticipantService.
package com.jalmenex.life.participant.api;

public interface BlacklistParticipantService {
}
