// Stand-in for the platform's API: participant service interface ProfileService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.NotificationContactInfo;
import java.util.Collection;

public interface ProfileService {
    Collection<String> getIdentifiedInstitutions();
    Collection<NotificationContactInfo> getNotificationContactInfos(String channel);
    boolean hasContract(String identifierOfService);
    void setNotificationContactInfo(Collection<NotificationContactInfo> notificationContactInfos);
}
