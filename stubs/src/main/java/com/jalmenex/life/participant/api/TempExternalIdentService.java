// Stand-in for the platform's API: participant service interface TempExternalIdentService.
package com.jalmenex.life.participant.api;

public interface TempExternalIdentService {
}
