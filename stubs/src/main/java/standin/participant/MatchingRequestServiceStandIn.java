// Stand-in for the platform's backend: Participant MatchingRequestService (patients' requests to be matched by a practice).
package standin.participant;

import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.participant.api.MatchingRequestService;
import com.jalmenex.life.participant.dto.MatchingRequestEncrypted;
import com.jalmenex.life.participant.dto.MatchingRequestFilter;
import com.jalmenex.life.participant.dto.MatchingRequestState;
import standin.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/** "uids" name the requests by their patients' ids (or by their own ids). */
public class MatchingRequestServiceStandIn extends StandIn<MatchingRequestService> {

    private final Map<String, MatchingRequestEncrypted> requests = new ConcurrentHashMap<>();

    /** The requests the caller made or was asked. */
    private Stream<MatchingRequestEncrypted> mine() {
        String me = me();
        return requests.values().stream().filter(r -> me.equals(r.getPatientUid()) || me.equals(r.getInstitutionId()));
    }

    private Stream<MatchingRequestEncrypted> mine(Collection<String> uids) {
        return mine().filter(r -> uids.contains(r.getPatientUid()) || uids.contains(r.getId()));
    }

    public MatchingRequestEncrypted createMatchingRequest(MatchingRequestEncrypted request) {
        request.setId(UUID.randomUUID().toString());
        request.setPatientUid(me());
        request.setState(MatchingRequestState.PENDING);
        requests.put(request.getId(), request);
        return request;
    }

    public Collection<MatchingRequestEncrypted> findMatchingRequestsByFilter(MatchingRequestFilter filter) {
        return mine().filter(r -> filter.getRequestStates() == null || filter.getRequestStates().contains(r.getState()))
                .filter(r -> filter.getPatientUids() == null || filter.getPatientUids().contains(r.getPatientUid()))
                .toList();
    }

    /** Only the institution asked accepts or rejects. */
    public void updateMatchingRequests(MatchingRequestState state, Collection<String> uids) {
        String me = me();
        List<MatchingRequestEncrypted> found = mine(uids).toList();
        if (found.stream().anyMatch(r -> !me.equals(r.getInstitutionId()))) {
            throw new NotAuthorizedException("only the institution asked answers a matching request");
        }
        found.forEach(r -> r.setState(state));
    }

    public void deleteMatchingRequests(List<String> uids) {
        mine(uids).forEach(r -> requests.remove(r.getId()));
    }

    /** The caller's pending requests; distinct: the patients asking. */
    public int countPendingMatchingRequests(Boolean distinct) {
        String me = me();
        Stream<MatchingRequestEncrypted> pending = mine()
                .filter(r -> me.equals(r.getInstitutionId()) && r.getState() == MatchingRequestState.PENDING);
        return (int) (Boolean.TRUE.equals(distinct) ? pending.map(MatchingRequestEncrypted::getPatientUid).distinct().count()
                : pending.count());
    }
}
