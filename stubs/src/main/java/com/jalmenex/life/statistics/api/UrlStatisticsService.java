// Stand-in for the platform's API: statistics backend service.
package com.jalmenex.life.statistics.api;

public interface UrlStatisticsService {
}
