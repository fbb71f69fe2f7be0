// Stand-in for the platform's backend: Recall RecallConfigService (recall templates; a fresh platform holds none).
package standin.recall;

import com.jalmenex.life.recall.api.RecallConfigService;
import com.jalmenex.life.recall.dto.RecallTemplate;
import standin.StandIn;

import java.util.List;

public class RecallConfigServiceStandIn extends StandIn<RecallConfigService> {

    public List<RecallTemplate> getTemplates(String institutionId) {
        return List.of();
    }
}
