/*
 * Declares persisting client statistics given as string keys and values.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import java.util.Map;

public interface LifeClientStatisticsService extends LifeService {
    void persistLifeClientStatistics(Map<String, String> stats);
}
