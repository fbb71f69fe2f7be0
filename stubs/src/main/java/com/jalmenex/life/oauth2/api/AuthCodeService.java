// Stand-in for the platform's API: oauth2 service interface AuthCodeService.
package com.jalmenex.life.oauth2.api;

import com.jalmenex.life.oauth2.dto.AuthCodeResult;
import com.jalmenex.life.oauth2.dto.OpenIdUserInfo;
import com.jalmenex.life.oauth2.dto.Scope;
import java.util.Set;

public interface AuthCodeService {
    Set<Scope> getGrantedScopes(String clientId);
    void setGrantedScopes(String clientId, Set<Scope> requestedScopes, Set<Scope> grantedScopes);
    AuthCodeResult getOpenIdAuthorizationCode(String clientId, Set<Scope> grantedScopes, OpenIdUserInfo userInfo, String redirectUri, String nonce);
}
