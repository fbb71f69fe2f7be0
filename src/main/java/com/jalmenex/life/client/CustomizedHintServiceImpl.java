/*
 * Forwards customized-hint queries and updates to a remote analysis service, using proxies built
 * by the shell's backend proxy factory and authorized with a token. Tokens are cached per
 * participant id of the current login and reused for up to 30 minutes; after that, a new anonymous
 * JWT is requested from the token service. Each public method takes the cached token and calls the
 * proxy. On AuthorizationExpiredException it drops that participant's cache entry and retries
 * exactly once; because the retry runs inside the catch block, a second expiry propagates to the
 * caller.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.analysis.dto.CustomizedHint;
import com.jalmenex.life.analysis.dto.CustomizedHintCountResult;
import com.jalmenex.life.analysis.dto.HintStatus;
import com.jalmenex.life.analysis.dto.PaginationWrapperCustomizedHint;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.AuthorizationExpiredException;
import com.jalmenex.life.security.api.TokenService;
import com.jalmenex.life.security.dto.SsoTokenType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomizedHintServiceImpl implements CustomizedHintService {

    private static final Logger LOG = LoggerFactory.getLogger(CustomizedHintServiceImpl.class);

    /**
     * Pairs a token with the moment it was created; the enclosing class reads both fields directly
     * to decide whether to reuse the token.
     */
    static class TimestampedToken {
        private DateTime timeStamp = null;
        private String token = null;

        TimestampedToken(DateTime timeStamp, String token) {
            this.timeStamp = timeStamp;
            this.token = token;
        }
    }

    private Shell shell;
    private TokenService tokenService;
    /**
     * Keyed by the login state's participant id, so participants sharing this instance each keep
     * their own token; an entry is replaced once stale and removed on expiry.
     */
    private Map<String, TimestampedToken> tokenMapping = null;

    public CustomizedHintServiceImpl(Shell shell, TokenService tokenService) {
        this.shell = shell;
        this.tokenService = tokenService;
        tokenMapping = new HashMap<>();
    }

    @Nonnull
    public PaginationWrapperCustomizedHint getCustomizedHints(
            @Nonnull String pseudonym,
            @Nullable List<HintStatus> statuses,
            boolean excluded,
            @Nullable ListPage listPage,
            @Nullable List<String> customers,
            @Nullable List<String> custodianClientPseudonyms) {
        // May reuse a cached token or create one, so a call can trigger a token-service request
        // before any analysis call.
        TimestampedToken timeStampedToken = getTimestampedToken();
        PaginationWrapperCustomizedHint result;
        try {
            result = shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
                com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token)
                .getCustomizedHints(pseudonym, statuses, excluded, listPage, customers,
                        custodianClientPseudonyms);
        } catch (AuthorizationExpiredException e) {
            LOG.info("Authorization Token expired, get new one.");
            // The cache entry is removed first, so the retry always uses a newly created token
            // even if the old one was under 30 minutes old.
            timeStampedToken = renewTimestampedToken();
            result = shell.getBackendProxyFactory()
                .createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false,
                    timeStampedToken.token).getCustomizedHints(pseudonym, statuses, excluded,
                    listPage, customers, custodianClientPseudonyms);
        }
        return result;
    }


    public CustomizedHintCountResult getCustomizedHintCountByCampaignId(String campaignId) {
        // Same token-then-retry pattern as getCustomizedHints, returning the count for a single
        // campaign.
        TimestampedToken timeStampedToken = getTimestampedToken();
        CustomizedHintCountResult result;
        try {
            result = shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
                com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token)
                .getCustomizedHintCountByCampaignId(campaignId);
        } catch (AuthorizationExpiredException e) {
            LOG.info("Authorization Token expiated, get new one.");
            timeStampedToken = renewTimestampedToken();
            result = shell.getBackendProxyFactory()
                .createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false,
                timeStampedToken.token).getCustomizedHintCountByCampaignId(campaignId);
        }
        return result;
    }

    public List<CustomizedHintCountResult> getCustomizedHintCountByCampaignIdBundle(
        @Nonnull List<String> campaignIds) {
        // Same pattern for a list of campaigns; the whole list goes in one proxy call, so a retry
        // resends the whole list.
        TimestampedToken timeStampedToken = getTimestampedToken();
        List<CustomizedHintCountResult> result;
        try {
            result = shell.getBackendProxyFactory()
                .createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false,
                    timeStampedToken.token).getCustomizedHintCountByCampaignIdBundle(campaignIds);
        } catch (AuthorizationExpiredException e) {
            LOG.info("Authorization Token expiated, get new one.");
            timeStampedToken = renewTimestampedToken();
            result = shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
                com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token)
                .getCustomizedHintCountByCampaignIdBundle(campaignIds);
        }
        return result;
    }


    /**
     * Reuses the cached token unless none exists or now is strictly after its timestamp plus 30
     * minutes. Example: a token stamped at minute 0 is still returned at exactly minute 30 and
     * replaced just after.
     */
    private TimestampedToken getTimestampedToken() {
        String participantId = shell.getLoginState().getParticipantId();

        TimestampedToken timeStampedToken = tokenMapping.get(participantId);
        if (timeStampedToken == null ||
            DateTime.now().isAfter(timeStampedToken.timeStamp.plusMinutes(30))) {
            // The request uses fixed arguments and does not depend on the participant; only the
            // cache key is per participant.
            String authToken = tokenService.createAuthToken(-1l, SsoTokenType.ANONYMOUS_JWT, null,
           null);
            // The timestamp is taken after the token-service call returns, so the 30-minute window
            // starts when the token was received.
            timeStampedToken = new TimestampedToken(DateTime.now(), authToken);
            tokenMapping.put(participantId, timeStampedToken);
        }
        return timeStampedToken;
    }

    // Drops the cached token so that a fresh one is created.
    private TimestampedToken renewTimestampedToken() {
        // Without this removal, getTimestampedToken would return the same rejected token whenever
        // it is under 30 minutes old.
        tokenMapping.remove(shell.getLoginState().getParticipantId());
        return getTimestampedToken();
    }

    /**
     * Same token-then-retry pattern, with no result; if the first call fails with an expired
     * token, the whole list is sent again.
     */
    public void updateCustomizedHint(@Nonnull List<CustomizedHint> customizedHints) {
        TimestampedToken timeStampedToken = getTimestampedToken();
        try {
                shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
                        com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token)
                        .updateCustomizedHint(customizedHints);
        } catch (AuthorizationExpiredException e) {
            LOG.info("Authorization Token expiated, get new one.");
            timeStampedToken = renewTimestampedToken();
            shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis",
                    com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token)
                    .updateCustomizedHint(customizedHints);
        }
    }
}
