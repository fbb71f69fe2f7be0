/*
 * Requests a login challenge token for a claim and claim type by delegating to the authentication
 * service's extended challenge call with a fixed third argument.
 */
package com.jalmenex.life.account;

import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.dto.AuthToken;

import javax.annotation.Nonnull;

/**
 * Utils class for requesting a challenge (auth token).
 *
 */
public class AuthenticationUtils {

    public static AuthToken requestChallenge(@Nonnull String claim, @Nonnull String claimType,
            @Nonnull AuthenticationService authenticationService) {
        return authenticationService.requestChallengeExtended(claim, claimType, 1);
    }
}
