// Stand-in for the platform's backend: Messaging NotificationService (scheduled reminders, kept, not sent).
package standin.messaging;

import com.jalmenex.life.messaging.api.NotificationService;
import com.jalmenex.life.messaging.dto.Notification;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationServiceStandIn extends StandIn<NotificationService> {

    /** The scheduled notifications by id. */
    public final Map<String, Notification> notifications = new ConcurrentHashMap<>();

    public List<String> replaceNotifications(List<Notification> newOnes, Collection<String> oldIds, String origin) {
        String me = caller();
        if (oldIds != null) {
            oldIds.forEach(notifications::remove);
        }
        List<String> ids = new ArrayList<>();
        for (Notification n : newOnes == null ? List.<Notification>of() : newOnes) {
            n.setId(UUID.randomUUID().toString());
            n.setCreatedBy(me);
            notifications.put(n.getId(), n);
            ids.add(n.getId());
        }
        return ids;
    }

    /** Keeps the notifications under their own ids (new ones for those without) and deletes the old ids. */
    public List<Notification> updateNotifications(List<Notification> newOnes, Collection<String> oldIds,
            String origin) {
        String me = caller();
        List<Notification> given = newOnes == null ? List.of() : newOnes;
        for (Notification n : given) {
            if (n.getId() != null && notifications.containsKey(n.getId()) && (oldIds == null || !oldIds.contains(n.getId()))) {
                throw new com.jalmenex.life.messaging.exceptions.DuplicateNotificationException("taken: " + n.getId());
            }
        }
        if (oldIds != null) {
            oldIds.forEach(notifications::remove);
        }
        for (Notification n : given) {
            if (n.getId() == null) {
                n.setId(UUID.randomUUID().toString());
            }
            n.setCreatedBy(me);
            notifications.put(n.getId(), n);
        }
        return given;
    }

    public boolean validateNotificationIds(Collection<String> notificationIds) {
        return notificationIds.stream().anyMatch(notifications::containsKey);
    }

    private String caller() {
        return server.standIn(standin.security.AccountServiceStandIn.class).current().participant.getId();
    }
}
