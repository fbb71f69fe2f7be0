package com.jalmenex.life.account;

import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.authentication.CredentialKeys;
import com.jalmenex.life.authentication.CredentialUtil;
import com.jalmenex.life.client.LoginServiceImpl;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.core.session.LifeSessionService;
import com.jalmenex.life.security.api.AuthenticationService;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.LoginResult;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.compugroup.vitax.crypto.CryptoEngine;

import java.security.interfaces.ECPrivateKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Performs a relogin of an existing session.
 *
 */
public class InternalReloginClient {

    /**
     * Do relogin.
     *
     * @param session
     *            session service
     * @param rawLoginService
     *            raw login service (loginService)
     * @param authenticationService
     *            authentication service
     * @param crypt
     *            crypt service
     * @param shell
     *            shell
     * @return true if relogin has happened, or false if not.
     * @throws AuthenticationException
     *             is in case of strange error.
     */
    public static boolean relogin(LifeSessionService session,
            LoginServiceImpl rawLoginService,
            AuthenticationService authenticationService, CryptoEngine crypt,
            Shell shell) throws AuthenticationException {
        boolean reloginResult = false;

        // An admin hash takes precedence. No pro user or credential relogin follows it.
        if (session.getLoginState().getAdminHash() != null) {
            // administration relogin.
            reloginWithAdminHash(session.getLoginState().getClaim(), session
                    .getLoginState().getAdminHash(), authenticationService);

            reloginResult = true;
            return reloginResult;
        }

        // initially, log in with the ProUser ID and Key
        if (session.getLoginState().getProUserId() != null) {
            // The pro user relogin runs before any credential relogin.
            rawLoginService.proUserRelogin(session.getLoginState().getProUserClaim(), session
                    .getLoginState().getProUserKey(), session.getLoginState()
                    .getProUserAuthenticationKey());

            reloginResult = true;

            // A pro user session without its own credential key ends here.
            if (session.getLoginState().getCredentialKey() == null) {
                // only pro user login supported, stop here.
                return reloginResult;
            }
        }

        if (session.getLoginState().getCredentialKey() != null) {
            // Passes false, so the shell's login state is kept and the new login result is
            // discarded.
            relogin(session.getLoginState()
                    .getClaim(), session.getLoginState().getClaimType(),
                    session.getLoginState().getCredentialKey(), session
                            .getLoginState().getAuthenticationKey(), false,
                    authenticationService, crypt, shell);
            reloginResult = true;
        }
        // False only when there is no admin hash, no pro user ID and no credential key.
        return reloginResult;
    }

    /**
     * Relogin with admin hash.
     *
     * @param claim
     *            the claim to log in with
     * @param adminHash
     *            the admin hash used as signature
     * @param authenticationService
     *            for performing the login
     * @throws AuthenticationException some kind of error.
     */
    public static void reloginWithAdminHash(@Nonnull String claim,
            byte[] adminHash, AuthenticationService authenticationService)
            throws AuthenticationException {

        // No challenge is requested. The admin hash is sent directly as the signature under the
        // claim type "AdminPassword".
        AuthToken loginToken = new AuthToken();
        loginToken.setSignature(adminHash);
        authenticationService.login(claim, "AdminPassword",
                loginToken);
    }

    /**
     * Relogin with a credential by requesting an auth token and performing
     * the login.
     *
     * @param claim
     *            of the credential
     * @param claimType
     *            type of the claim
     * @param privateKey
     *            the credential's private key, may be null
     * @param authenticationKey
     *            the credential's authentication key, may be null
     * @param updateLoginState
     *            will set update login state in client by building the
     *            login state object.
     * @param authenticationService
     *            for performing the login
     * @param cryptoEngine
     *            crypt service
     * @param shell
     *            shell
     * @throws AuthenticationException
     *             in case of strange error.
     */
    public static void relogin(@Nonnull String claim,
            @Nonnull String claimType, @Nullable ECPrivateKey privateKey,
            @Nullable byte[] authenticationKey, boolean updateLoginState,
            @Nonnull AuthenticationService authenticationService,
            @Nonnull CryptoEngine cryptoEngine, @Nonnull Shell shell)
            throws AuthenticationException {
        // A fresh challenge is requested on every relogin. The signature below must be over this
        // token.
        AuthToken authToken = AuthenticationUtils.requestChallenge(claim,
                claimType, authenticationService);

        // build the credential keys and sign the challenge
        CredentialKeys currentCredentialKeys = new CredentialKeys(privateKey,
                authenticationKey, null);
        // Signed without a derivation key, since the third argument is null.
        AuthKey authKey = CredentialUtil.signToken(authToken,
                currentCredentialKeys);

        // perform the login
        LoginResult loginResult = authenticationService.login(claim, claimType,
                authKey.getToken());

        // update the state
        if (updateLoginState) {
            // Only the side effect on the shell is used; the returned ClientLoginResult is
            // discarded.
            ClientLoginResultFactory.create(loginResult, authKey
                    .getPrivateKey(), cryptoEngine, shell);
        }
    }
}
