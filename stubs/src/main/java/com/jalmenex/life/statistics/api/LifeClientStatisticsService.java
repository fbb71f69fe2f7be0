// Stand-in for the platform's API: statistics backend service for life clients.
package com.jalmenex.life.statistics.api;

import java.util.Map;

public interface LifeClientStatisticsService {
    void persistLifeClientStatistics(Map<String, String> statistics);
}
