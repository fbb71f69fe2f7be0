// Stand-in for the platform's API: recall configuration backend service.
package com.jalmenex.life.recall.api;

import com.jalmenex.life.recall.dto.RecallTemplate;
import java.util.List;

public interface RecallConfigService {
    List<RecallTemplate> getTemplates(String institutionId);
}
