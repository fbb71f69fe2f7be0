// Stand-in for the platform's backend: AppStore AppService (app links and app properties).
package standin.appstore;

import com.jalmenex.life.appstore.api.AppService;
import standin.StandIn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServiceStandIn extends StandIn<AppService> {

    /** App id -> property name -> value; a fresh platform sets none. */
    private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();

    /** Sets an app's property (the platform's app administration does; the SDK only reads them). */
    public void setProperty(String appId, String name, String value) {
        properties.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).put(name, value);
    }

    /** The app's page on this server. */
    public String findAppUrl(String appId, String platform, String version, String purpose) {
        return server.getUrl() + "/app/" + appId;
    }

    public String findAppProperty(String propertyName, String appId, String platform, String version) {
        return appId == null ? null : properties.getOrDefault(appId, Map.of()).get(propertyName);
    }
}
