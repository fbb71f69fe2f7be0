// Stand-in for the platform's backend: Participant ProfileService (contact info for notifications, contracts).
package standin.participant;

import com.jalmenex.life.participant.api.ProfileService;
import com.jalmenex.life.participant.dto.NotificationContactInfo;
import standin.StandIn;
import standin.security.AccountServiceStandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileServiceStandIn extends StandIn<ProfileService> {

    private final Map<String, Collection<NotificationContactInfo>> contactInfos = new ConcurrentHashMap<>();
    /** Per participant: the institutions that identified it (none on a fresh platform). */
    public final Map<String, Set<String>> identifiedBy = new ConcurrentHashMap<>();

    public void setNotificationContactInfo(Collection<NotificationContactInfo> infos) {
        contactInfos.put(caller(), List.copyOf(infos));
    }

    public Collection<NotificationContactInfo> getNotificationContactInfos(String channel) {
        return contactInfos.getOrDefault(caller(), List.of()).stream()
                .filter(i -> channel == null || channel.equals(i.getChannel())).toList();
    }

    /** Whether the caller booked that service (an enrolment books it). */
    public boolean hasContract(String identifierOfService) {
        return server.standIn(AccountServiceStandIn.class).current().features.containsKey(identifierOfService);
    }

    public Collection<String> getIdentifiedInstitutions() {
        return List.copyOf(identifiedBy.getOrDefault(caller(), Set.of()));
    }

    private String caller() {
        return server.standIn(AccountServiceStandIn.class).current().participant.getId();
    }
}
