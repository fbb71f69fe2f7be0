/*
 * Client-side facade over the remote matching request API that encrypts requests before sending
 * them and decrypts the ones that come back. Creating a request encrypts its payload for the
 * target institution's participant, sends it, and decrypts the copy the server returns. Searches
 * build a MatchingRequestFilter and decrypt each result with the same PayloadDecryptor and key
 * handler. Counting, changing state and deleting go straight to the remote service without any
 * encryption.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.participant.MatchingRequest;
import com.jalmenex.life.client.util.MatchingRequestKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.participant.dto.MatchingRequestContext;
import com.jalmenex.life.participant.dto.MatchingRequestEncrypted;
import com.jalmenex.life.participant.dto.MatchingRequestFilter;
import com.jalmenex.life.participant.dto.MatchingRequestState;
import com.jalmenex.life.pki.dto.Participant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MatchingRequestServiceImpl
    implements MatchingRequestService {

  private final PayloadDecryptor payloadDecryptor;
  /**
   * Built from the shell; it supplies keys for both encrypting and decrypting payloads.
   */
  private final MatchingRequestKeyHandler keyHandler;
  private final Shell shell;

  private final com.jalmenex.life.participant.api.MatchingRequestService
      remoteMatchingRequestService;

  public MatchingRequestServiceImpl(
      final Shell shell,
      final com.jalmenex.life.participant.api.MatchingRequestService remoteMatchingRequestService) {

    this.shell = shell;
    payloadDecryptor = new PayloadDecryptor();
    this.remoteMatchingRequestService = remoteMatchingRequestService;
    keyHandler = new MatchingRequestKeyHandler(shell);
  }

  @Override
  @Nonnull
  public MatchingRequest createMatchingRequest(
      MatchingRequest matchingRequest) {
    MatchingRequestEncrypted encrypted = new MatchingRequestEncrypted();
    // The recipient is looked up by institution id, so the payload is encrypted for that
    // institution's participant.
    Participant recipient = shell.getParticipantService().getParticipant(matchingRequest.getInstitutionId());
    // Fills the new encrypted DTO in place from the plain request.
    payloadDecryptor.encryptPayload(recipient, matchingRequest, encrypted, keyHandler);

    // The object the server returns is the one decrypted, not the one sent, so the caller gets the
    // server's version.
    encrypted = remoteMatchingRequestService.createMatchingRequest(encrypted);

    matchingRequest = payloadDecryptor.decryptPayload(encrypted,
        null, MatchingRequest.class, null, keyHandler);

    assert matchingRequest != null;
    return matchingRequest;
  }

  @Override
  @Nonnull
  public Collection<MatchingRequest> findPendingMatchingRequests() {
    final MatchingRequestFilter matchingRequestFilter = new MatchingRequestFilter();
    // Pending requests use the general filter search with only the state limited to PENDING.
    matchingRequestFilter.setRequestStates(Collections.singletonList(MatchingRequestState.PENDING));
    return findMatchingRequestsByFilter(matchingRequestFilter);
  }

  @Override
  @Nonnull
  public Collection<MatchingRequest> findMatchingRequests(@Nullable Collection<MatchingRequestState> states, @Nullable Collection<MatchingRequestContext> contexts, @Nullable Collection<String> uids) {
    // Each argument goes into the filter unchanged, including null.
    final MatchingRequestFilter matchingRequestFilter = new MatchingRequestFilter();
    matchingRequestFilter.setRequestContexts(contexts);
    matchingRequestFilter.setRequestStates(states);
    matchingRequestFilter.setPatientUids(uids);
    return findMatchingRequestsByFilter(matchingRequestFilter);
  }

  @Override
  public void acceptMatchingRequests(final Collection<String> uids) {
    updateMatchingRequests(MatchingRequestState.ACCEPTED, uids);
  }

  @Override
  public void rejectMatchingRequests(final Collection<String> uids) {
    updateMatchingRequests(MatchingRequestState.REJECTED, uids);
  }

  /**
   * helper method for find pending matching request and general matching request.
   * @param matchingRequestFilter filter.
   * @return collection of matching request.
   */
  private Collection<MatchingRequest> findMatchingRequestsByFilter(final MatchingRequestFilter matchingRequestFilter) {
    final Collection<MatchingRequestEncrypted> encryptedMatchingRequests = remoteMatchingRequestService.findMatchingRequestsByFilter(matchingRequestFilter);
    // Sized to the remote result, but the final list can be shorter because entries that decrypt
    // to null are skipped.
    final Collection<MatchingRequest> matchingRequests = new ArrayList<>(encryptedMatchingRequests.size());

    for (final MatchingRequestEncrypted matchingRequestEncrypted : encryptedMatchingRequests) {
      final MatchingRequest matchingRequest = payloadDecryptor.decryptPayload(matchingRequestEncrypted,
          null, MatchingRequest.class, null, keyHandler);
      if (matchingRequest != null) {
        matchingRequests.add(matchingRequest);
      }
    }

    return matchingRequests;
  }

  @Override
  public int countPendingMatchingRequests(final Boolean distinct) {
    // The boxed distinct flag, which may be null, is forwarded unchanged.
    return remoteMatchingRequestService.countPendingMatchingRequests(distinct);
  }


  /**
   * helper method for changing matching requests.
   * @param state matching request state.
   * @param uids patient cgm uids.
   */
  private void updateMatchingRequests(MatchingRequestState state, Collection<String> uids) {
    // Accept and reject differ only in the state passed here; the uids go to the remote service
    // unchanged.
    remoteMatchingRequestService.updateMatchingRequests(state, uids);
  }

  @Override
  public void deleteMatchingRequests(final List<String> uids) {
    // Deletion is sent directly to the remote service, with no local check on the uids.
    remoteMatchingRequestService.deleteMatchingRequests(uids);
  }

  @Override
  public String getServiceName() {
    return "LegacyMatchingRequestService";
  }
}
