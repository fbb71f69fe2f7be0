// Stand-in for the platform's backend: AppStore AppPermissionsService (the medical types apps ask for).
package standin.appstore;

import com.jalmenex.life.appstore.api.AppPermissionsService;
import com.jalmenex.life.appstore.dto.AppPermission;
import standin.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppPermissionsServiceStandIn extends StandIn<AppPermissionsService> {

    /** App id -> the medical types ("/core/contact") it requires; a fresh platform lists no app. */
    private final Map<String, List<String>> requiredTypes = new ConcurrentHashMap<>();

    /** Lists an app with the types it requires (the app store's administration does; the SDK only reads them). */
    public void setRequiredMedicalTypes(String appId, List<String> types) {
        requiredTypes.put(appId, List.copyOf(types));
    }

    public List<AppPermission> findAllPermissions() {
        return new ArrayList<>();
    }

    public List<String> getRequiredMedicalTypes(String appId, String platform, String version) {
        return new ArrayList<>(appId == null ? List.of() : requiredTypes.getOrDefault(appId, List.of()));
    }
}
