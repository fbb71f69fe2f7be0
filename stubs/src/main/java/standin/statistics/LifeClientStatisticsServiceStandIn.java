// Stand-in for the platform's backend: Statistics LifeClientStatisticsService (usage figures the clients report).
package standin.statistics;

import com.jalmenex.life.statistics.api.LifeClientStatisticsService;
import standin.StandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifeClientStatisticsServiceStandIn extends StandIn<LifeClientStatisticsService> {

    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    public void persistLifeClientStatistics(Map<String, String> statistics) {
        reports.add(Map.copyOf(statistics));
    }

    /** What the clients reported, oldest first. */
    public List<Map<String, String>> reports() {
        return reports;
    }
}
