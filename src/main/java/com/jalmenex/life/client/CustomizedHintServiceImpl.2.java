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

/**
 * The implementation of the {@link CustomizedHintService} interface.
 */
public class CustomizedHintServiceImpl implements CustomizedHintService {
	private static final Logger LOG = LoggerFactory.getLogger(CustomizedHintServiceImpl.class);

    /**
     * Tokens are keyed by the logged-in participant id, so each participant who logs in gets its
     * own token.
     */
    private Shell shell;
    private TokenService tokenService;
    
    // Caches the authorization tokens per participant to access the data analysis backend.
    private Map<String, TimestampedToken> tokenMapping = null;

    /**
     * The constructor of this implementation.
     * @param shell
     * @param tokenService the service that creates the authorization tokens
     */
    public CustomizedHintServiceImpl(Shell shell, TokenService tokenService) {
        this.shell = shell;
        this.tokenService = tokenService;
        tokenMapping = new HashMap<>();
    }
    
    /**
     * Returns a PaginationWrapper object containing the collection of the CustomizedHint objects which are located in the analysis backend and suit the given filters.
     * @param pseudonym the patient identifier
     * @param statuses the filter by {@link HintStatus}
     * @param excluded the excluded flag passed on to the analysis backend
     * @param listPage offset, page size and ordering
     * @param customers the optional <em>pseudonyms</em> of a specific organizations, <code>null</code> to get hints of all organizations
     * @param custodianClientPseudonyms the optional <em>pseudonyms</em> of custodian clients, <code>null</code> to get hints of all custodian clients
     * @return a pagination wrapper object, containing all the required CustomizedHints and the total number of the CustomizedHints that match the given filters
     */
    @Nonnull
    public PaginationWrapperCustomizedHint getCustomizedHints(
            @Nonnull String pseudonym, 
            @Nullable List<HintStatus> statuses, 
            boolean excluded, 
            @Nullable ListPage listPage,
            @Nullable List<String> customers,
            @Nullable List<String> custodianClientPseudonyms) {
		PaginationWrapperCustomizedHint result;
		// The token is fetched outside the try, so a failure while creating it is not retried.
		TimestampedToken timeStampedToken = getTimestampedToken();
		try {
		// A new proxy is built for every call, carrying the current token.
		result = shell
				.getBackendProxyFactory()
				.createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token).getCustomizedHints(pseudonym,
                        statuses,
                        excluded,
                        listPage,
						customers, custodianClientPseudonyms);
		} catch (AuthorizationExpiredException e) {
			// remove the current authorization token and retry once
			LOG.info("Authorization Token expired, get new one.");
			// Dropping the cached token forces getTimestampedToken to request a new one. The call
			// is retried only once, and a second expiry reaches the caller.
			tokenMapping.remove(shell.getLoginState().getParticipantId());
			timeStampedToken = getTimestampedToken();
			result = shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token)
					.getCustomizedHints(pseudonym, statuses, excluded, listPage, customers, custodianClientPseudonyms);
		}
		return result;
    }
    
    /** 
     * Gets the total customized hint count for the given campaign ID 
     * @param campaignId the campaign identifier
     * 
     * @return the campaign ID and its customized hint count
     * */ 
    public CustomizedHintCountResult getCustomizedHintCountByCampaignId(String campaignId) {
        CustomizedHintCountResult result ;
        TimestampedToken timeStampedToken = getTimestampedToken();
        try {
            result = shell
                    .getBackendProxyFactory()
                    .createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token).getCustomizedHintCountByCampaignId(
                            campaignId);
        } catch (AuthorizationExpiredException e) {
            // remove the current authorization token and retry once
            LOG.info("Authorization Token expiated, get new one.");
            // Same single retry with a fresh token as in getCustomizedHints.
            tokenMapping.remove(shell.getLoginState().getParticipantId());
            timeStampedToken = getTimestampedToken();
            result = shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token)
                    .getCustomizedHintCountByCampaignId(campaignId);
        }
        return result;
    }

    /** 
     * Gets the bundle of the customized hint count with the given campaign ids
     * @param campaignIds the campaign identifiers
     * 
     * @return a list of entries containing for each provided CampaignId the
     *         number of hints
     * */
    public List<CustomizedHintCountResult> getCustomizedHintCountByCampaignIdBundle(@Nonnull List<String> campaignIds) {
        List<CustomizedHintCountResult> result ;
        TimestampedToken timeStampedToken = getTimestampedToken();
        try {
            result = shell
                    .getBackendProxyFactory()
                    .createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token).getCustomizedHintCountByCampaignIdBundle(
                            campaignIds);
        } catch (AuthorizationExpiredException e) {
            // remove the current authorization token and retry once
            LOG.info("Authorization Token expiated, get new one.");
            // Same single retry with a fresh token as in getCustomizedHints.
            tokenMapping.remove(shell.getLoginState().getParticipantId());
            timeStampedToken = getTimestampedToken();
            result = shell
                    .getBackendProxyFactory()
                    .createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timeStampedToken.token).getCustomizedHintCountByCampaignIdBundle(
                            campaignIds);
        }
        return result;
    }
	
    /**
     * Caches the token currently used by the current participant.
     */
    static class TimestampedToken {
        /**
         * The timestamp is when the token was received and is used to check its age.
         */
        private DateTime timeStamp = null;
        private String token = null;
        TimestampedToken (DateTime timeStamp, String token) {
            this.timeStamp = timeStamp;
            this.token = token;
        }
    }

    /**
     * Returns the cached token of the current participant, creating a new one if none exists or it is older than 30 minutes.
     */
    private TimestampedToken getTimestampedToken() {
    		String participantId = shell.getLoginState().getParticipantId();
        TimestampedToken timeStampedToken = tokenMapping.get(participantId);
        // A token is reused until more than 30 minutes have passed since it was received. For
        // example, one received at 12:00 is still used at exactly 12:30 and replaced on the first
        // call after that.
        if (timeStampedToken == null || DateTime.now().isAfter(timeStampedToken.timeStamp.plusMinutes(30))) {
			// The request does not depend on the participant; only the cache key does.
			String authToken = this.tokenService.createAuthToken(-1L, SsoTokenType.ANONYMOUS_JWT, null, null);
			// The time is taken after the token arrives, so its age counts from receipt.
			timeStampedToken = new TimestampedToken(DateTime.now(), authToken);
			tokenMapping.put(participantId, timeStampedToken);
        } 
    		return timeStampedToken;
    }
    
    /**
     * Updates the {@link CustomizedHint} objects in the analysis backend. 
     * @param customizedHints The {@link CustomizedHint} objects to be saved.
     */
	public void updateCustomizedHint(@Nonnull List<CustomizedHint> customizedHints) {
		TimestampedToken timestampedToken = getTimestampedToken();
        try {
			shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timestampedToken.token).updateCustomizedHint(customizedHints);
        } catch (AuthorizationExpiredException e) {
            // remove the current authorization token and retry once
            LOG.info("Authorization Token expiated, get new one.");
            // The update is sent again with a fresh token. If the retry fails, the exception
            // reaches the caller.
            tokenMapping.remove(shell.getLoginState().getParticipantId());
			timestampedToken = getTimestampedToken();
            shell.getBackendProxyFactory().createProxyForDataAnalysis("Analysis", com.jalmenex.life.analysis.api.CustomizedHintService.class, false, timestampedToken.token).updateCustomizedHint(customizedHints);
        }
	}

}
