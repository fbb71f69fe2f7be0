/*
 * Declares one query that returns an institution's usage statistics between two Joda DateTime
 * instants.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.statistics.dto.InstitutionStatistics;
import org.joda.time.DateTime;

public interface StatisticsService extends LifeService {
    InstitutionStatistics getUsageStatistics(String institutionId, DateTime from, DateTime until);
}
