// Stand-in for the platform's API: security service interface TwoFactorAuthCookieService.
package com.jalmenex.life.security.api;

public interface TwoFactorAuthCookieService {
}
