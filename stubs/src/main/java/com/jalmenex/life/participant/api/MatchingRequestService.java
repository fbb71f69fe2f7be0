// Stand-in for the platform's API: participant service interface MatchingRequestService.
package com.jalmenex.life.participant.api;

import com.jalmenex.life.participant.dto.MatchingRequestEncrypted;
import com.jalmenex.life.participant.dto.MatchingRequestFilter;
import com.jalmenex.life.participant.dto.MatchingRequestState;
import java.util.Collection;
import java.util.List;

public interface MatchingRequestService {
    int countPendingMatchingRequests(Boolean distinct);
    MatchingRequestEncrypted createMatchingRequest(MatchingRequestEncrypted matchingRequest);
    void deleteMatchingRequests(List<String> uids);
    Collection<MatchingRequestEncrypted> findMatchingRequestsByFilter(MatchingRequestFilter filter);
    void updateMatchingRequests(MatchingRequestState state, Collection<String> uids);
}
