// Stand-in for the platform's API: messaging template service (module "Messaging").
package com.jalmenex.life.messaging.api;

import com.jalmenex.life.messaging.dto.NotificationTemplateIdentifier;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface TemplateService {

    String createTokenUrl(String institutionId, String participantId, String serverName, String path, String appId,
            String clientType, String token, String purpose);

    /** Filler names per template, keyed "templateId_CHANNEL". */
    Map<String, Collection<String>> getFillerMapByTemplateIds(String institutionId,
            List<NotificationTemplateIdentifier> templateIds, String locale);
}
