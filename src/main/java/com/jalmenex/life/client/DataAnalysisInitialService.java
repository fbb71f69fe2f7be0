/*
 * Declares one operation that stores MDOs of the given types to data analysis.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import java.io.IOException;

public interface DataAnalysisInitialService extends LifeService {
    void storeMdosToDataAnalysis(String types[]) throws IOException;
}
