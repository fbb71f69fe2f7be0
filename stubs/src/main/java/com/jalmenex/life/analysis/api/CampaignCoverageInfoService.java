// Stand-in for the platform's API: analysis backend service.
package com.jalmenex.life.analysis.api;

public interface CampaignCoverageInfoService {
}
