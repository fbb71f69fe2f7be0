// Stand-in for the platform's API: security service interface TokenService.
package com.jalmenex.life.security.api;

import com.jalmenex.life.security.dto.SsoTokenType;

public interface TokenService {
    String createAuthToken(long validity, SsoTokenType type, String audience, String scope);
}
