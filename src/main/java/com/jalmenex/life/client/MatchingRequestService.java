/*
 * Declares client operations on matching requests: creating one, finding pending ones or filtering
 * by states, contexts and uids, accepting, rejecting or deleting by uid, and counting pending
 * ones.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.participant.MatchingRequest;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.participant.dto.MatchingRequestContext;
import com.jalmenex.life.participant.dto.MatchingRequestState;
import java.util.Collection;
import java.util.List;

public interface MatchingRequestService extends LifeService {
    MatchingRequest createMatchingRequest(MatchingRequest matchingRequest);
    Collection<MatchingRequest> findPendingMatchingRequests();
    Collection<MatchingRequest> findMatchingRequests(Collection<MatchingRequestState> states, Collection<MatchingRequestContext> contexts, Collection<String> uids);
    void acceptMatchingRequests(Collection<String> uids);
    void rejectMatchingRequests(Collection<String> uids);
    /**
     * Takes a Boolean object, so callers may pass null as well as true or false.
     */
    int countPendingMatchingRequests(Boolean distinct);
    void deleteMatchingRequests(List<String> uids);
}
