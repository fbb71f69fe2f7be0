// Stand-in for the platform's API: scheduled notification service (module "Messaging").
package com.jalmenex.life.messaging.api;

import com.jalmenex.life.messaging.dto.Notification;
import java.util.Collection;
import java.util.List;

public interface NotificationService {

    /** Stores the given notifications and deletes the old ids; answers the ids of the stored ones. */
    List<String> replaceNotifications(List<Notification> notifications, Collection<String> oldNotificationIds,
            String origin);

    /** Like replaceNotifications, answering the stored notifications; DuplicateNotificationException for a taken id. */
    List<Notification> updateNotifications(List<Notification> notifications, Collection<String> oldNotificationIds,
            String origin);

    /** True when one of the ids is in use already. */
    boolean validateNotificationIds(Collection<String> notificationIds);
}
