// Stand-in for the platform's API: participant service interface QuotaService.
package com.jalmenex.life.participant.api;

public interface QuotaService {
}
