/*
 * Declares OAuth operations per client id: reading the granted scopes, setting them alongside the
 * requested ones, and getting an OpenID authorization code for granted scopes, user info and a
 * redirect URI.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.oauth2.dto.AuthCodeResult;
import com.jalmenex.life.oauth2.dto.OpenIdUserInfo;
import com.jalmenex.life.oauth2.dto.Scope;
import java.util.Set;

public interface OAuthService extends LifeService {
    Set<Scope> getGrantedScopes(String clientId);
    void setGrantedScopes(String clientId, Set<Scope> requestedScopes, Set<Scope> grantedScopes);
    AuthCodeResult getOpenIdAuthorizationCode(String clientId, Set<Scope> grantedScopes, OpenIdUserInfo userInfo, String redirectUri);
    /**
     * Same as the overload above, but it also takes a nonce.
     */
    AuthCodeResult getOpenIdAuthorizationCode(String clientId, Set<Scope> grantedScopes, OpenIdUserInfo userInfo, String redirectUri, String nonce);
}
