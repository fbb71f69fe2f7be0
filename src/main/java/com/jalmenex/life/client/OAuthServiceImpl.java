/*
 * Client-side facade for OAuth scope grants and OpenID authorization codes. Each method rejects
 * null required arguments, then forwards the call unchanged to the injected AuthCodeService and
 * returns its result as is. The delegate is the only state, so the calls do not depend on each
 * other's order.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.oauth2.api.AuthCodeService;
import com.jalmenex.life.oauth2.dto.AuthCodeResult;
import com.jalmenex.life.oauth2.dto.OpenIdUserInfo;
import com.jalmenex.life.oauth2.dto.Scope;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OAuthServiceImpl implements OAuthService {
   
	private final AuthCodeService authCodeService;	
	
	/**
	 * Package-private, so instances are created by code in this package. The delegate is stored
	 * without a null check, so a null delegate fails only when a method is first called.
	 */
	OAuthServiceImpl(AuthCodeService authCodeService) {
		this.authCodeService = authCodeService;
	}

	public Set<Scope> getGrantedScopes(@Nonnull String clientId) {
		LifePreconditions.checkNotNull(clientId, "The clientId should not be null");		
		
		return authCodeService.getGrantedScopes(clientId);		
	}
	
	public void setGrantedScopes(@Nonnull String clientId,
			@Nonnull Set<Scope> requestedScopes, @Nonnull Set<Scope> grantedScopes) {
		LifePreconditions.checkNotNull(clientId, "The clientId should not be null");
		LifePreconditions.checkNotNull(requestedScopes, "The requestedScopes should not be null");
		LifePreconditions.checkNotNull(grantedScopes, "The grantedScopes should not be null");		

		authCodeService.setGrantedScopes(clientId, requestedScopes, grantedScopes);
	}
	
	public AuthCodeResult getOpenIdAuthorizationCode(@Nonnull String clientId, @Nonnull Set<Scope> grantedScopes, 
			@Nullable OpenIdUserInfo userInfo, @Nullable String redirectUri) {
		// Passes a null nonce, so this overload gets the same checks and delegation as the
		// five-argument version.
		return getOpenIdAuthorizationCode(clientId, grantedScopes, userInfo, redirectUri, null);
	}

	public AuthCodeResult getOpenIdAuthorizationCode(@Nonnull String clientId,
			@Nonnull Set<Scope> grantedScopes, @Nullable OpenIdUserInfo userInfo, @Nullable String redirectUri, @Nullable String nonce) {
		// Only clientId and grantedScopes must be present; userInfo, redirectUri and nonce may be
		// null and are forwarded as given.
		LifePreconditions.checkNotNull(clientId, "The clientId should not be null");
		LifePreconditions.checkNotNull(grantedScopes, "The grantedScopes should not be null");
		
		return authCodeService.getOpenIdAuthorizationCode(clientId, grantedScopes, userInfo, redirectUri, nonce);
	}

	@Override
	public String getServiceName() {
		return "LegacyOAuthService";
	}

}
