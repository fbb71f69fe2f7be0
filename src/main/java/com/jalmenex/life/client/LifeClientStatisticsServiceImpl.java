/*
 * Passes a client's statistics map to the platform statistics API after a null check, without
 * changing or filtering it.
 */
package com.jalmenex.life.client;

import java.util.Map;

import javax.annotation.Nonnull;

import static com.jalmenex.life.core.validation.LifePreconditions.checkNotNull;

/**
 * Implementation of LifeClientStatisticsService.
 */

public class LifeClientStatisticsServiceImpl
        implements LifeClientStatisticsService {

  /**
   * Fully qualified because it has the same simple name as the interface implemented here.
   */
  private final com.jalmenex.life.statistics.api.LifeClientStatisticsService
          clientStatisticsService;

  public LifeClientStatisticsServiceImpl(
          final com.jalmenex.life.statistics.api.LifeClientStatisticsService
                  clientStatisticsService) {
    this.clientStatisticsService = clientStatisticsService;
  }

  @Override
  public void persistLifeClientStatistics(@Nonnull final Map<String, String> stats) {
    checkNotNull(stats,
            "The stats map should not be null.");
    clientStatisticsService.persistLifeClientStatistics(stats);
  }

  @Override
  public String getServiceName() {
    return "LegacyLifeClientStatisticsService";
  }

}
