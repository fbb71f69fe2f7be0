// Stand-in for the platform's API: participant service interface ExternalUserIdService.
package com.jalmenex.life.participant.api;

public interface ExternalUserIdService {
}
