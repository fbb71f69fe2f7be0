// Stand-in for the platform's backend: Messaging TemplateService (the mail/SMS templates a fresh platform holds).
package standin.messaging;

import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.messaging.api.TemplateService;
import com.jalmenex.life.messaging.dto.NotificationTemplateIdentifier;
import standin.StandIn;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TemplateServiceStandIn extends StandIn<TemplateService> {

    /** The fillers of each notification template (the same for every channel). */
    private static final Map<String, List<String>> FILLERS = Map.of(
            "recallInformationLink", List.of("SALUTATION", "PATIENT", "DATE", "TIME"));

    private final Map<String, Template> templates = new ConcurrentHashMap<>();

    /** The mail template of that purpose, with a token made when first asked for and kept. */
    public Template template(String purpose) {
        return templates.computeIfAbsent(purpose, p -> {
            Template t = new Template();
            t.setToken(UUID.randomUUID().toString());
            t.setFiller(List.of("LINK"));
            return t;
        });
    }

    /** Filler names per known template, keyed "templateId_CHANNEL". */
    public Map<String, Collection<String>> getFillerMapByTemplateIds(String institutionId,
            List<NotificationTemplateIdentifier> templateIds, String locale) {
        Map<String, Collection<String>> map = new LinkedHashMap<>();
        for (NotificationTemplateIdentifier id : templateIds) {
            List<String> fillers = FILLERS.get(id.getTemplateId());
            if (fillers != null) {
                map.put(id.getTemplateId() + "_" + id.getChannel().name(), fillers);
            }
        }
        return map;
    }

    /** A link on that server carrying a new token for the purpose. */
    public String createTokenUrl(String institutionId, String participantId, String serverName, String path,
            String appId, String clientType, String token, String purpose) {
        return (serverName == null ? server.getUrl() : serverName) + "/" + (path == null ? purpose : path) + "?token="
                + (token == null ? UUID.randomUUID() : token);
    }
}
