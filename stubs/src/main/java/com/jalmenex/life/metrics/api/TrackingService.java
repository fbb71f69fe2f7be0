// Stand-in for the platform's API: metrics service interface TrackingService.
package com.jalmenex.life.metrics.api;

public interface TrackingService {
}
