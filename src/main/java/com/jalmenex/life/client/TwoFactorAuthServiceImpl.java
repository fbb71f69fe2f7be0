/*
 * Client wrapper over the platform two-factor service that checks required arguments and forwards
 * calls to create, find, verify, activate and delete second-factor settings. Activation is the
 * only step with its own client logic. When a password is given, it first gets a signed auth token
 * for the current login. After the platform call returns, it drops the requiresTwoFactorAuth role
 * from the cached login state.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.AuthKey;
import com.jalmenex.life.client.util.LoginState;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.exceptions.AuthenticationException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TwoFactorAuthServiceImpl implements TwoFactorAuthService
{

    /**
     * Protected, so subclasses can call the platform service directly.
     */
    protected final com.jalmenex.life.security.api.TwoFactorAuthService twoFactorAuthService;
    protected final Shell shell;

    public TwoFactorAuthServiceImpl(com.jalmenex.life.security.api.TwoFactorAuthService platformSecurityService, Shell shell)
    {
        twoFactorAuthService = platformSecurityService;
        this.shell = shell;
    }

    @Override
    public TwoFactorAuthSetting initializeSecondFactorSetting(@Nonnull TwoFactorAuthSetting twoFactorAuthSetting)
    {
        LifePreconditions.checkNotNull(twoFactorAuthSetting, "TwoFactorAuthSetting must be provided.");
        return twoFactorAuthService.initializeSecondFactorSetting(twoFactorAuthSetting);
    }

    @Override
    @Nonnull
    public Collection<TwoFactorAuthSetting> findSettings()
    {
        return twoFactorAuthService.findSettings();
    }

    @Override
    @Nonnull
    public Collection<TwoFactorAuthSetting> findSettingsByCgmId(String cgmId)
    {
        return twoFactorAuthService.findSettingsByCgmId(cgmId);
    }

    /**
     * userId may be null and is forwarded as is; only the setting id and code are checked.
     */
    @Override
    public TwoFactorAuthSetting verifySecondFactorSetting(@Nonnull String twoFactorAuthSettingId, @Nonnull String code, @Nullable String userId)
    {
        LifePreconditions.checkNotNull(twoFactorAuthSettingId, "The twoFactorAuthSettingId must be provided.");
        LifePreconditions.checkNotNull(code, "The code must be provided.");
        return twoFactorAuthService.verifySecondFactorSetting(twoFactorAuthSettingId, code, userId);
    }

    @Override
    public void activateSecondFactorSetting(@Nonnull String twoFactorAuthSettingId, @Nullable String password) throws AuthenticationException
    {
        LifePreconditions.checkNotNull(twoFactorAuthSettingId, "The twoFactorAuthSettingId must be provided.");
        // Without a password the platform call gets a null token. With one, the login's claim and
        // claim type are signed with the password through the raw login service, and an
        // AuthenticationException there stops the method before anything is activated.
        AuthToken authToken = null;
        if (password != null)
        {
            LoginState loginState = shell.getLoginState();
            AuthKey authKey = shell.getRawLoginService().getAndSignAuthToken(loginState.getClaim(), loginState.getClaimType(), password);
            authToken = authKey.getToken();
        }
        twoFactorAuthService.activateSecondFactorSetting(twoFactorAuthSettingId, authToken, null);
        // Only reached if activation did not throw. The roles are copied into a new set, the
        // marker is removed and the set is written back, which leaves the original collection
        // untouched. With null roles nothing changes.
        if (shell.getLoginState().getRoles() != null)
        {
            Set<String> roles = new HashSet<>(shell.getLoginState().getRoles());
            roles.remove("requiresTwoFactorAuth");
            shell.getLoginState().setRoles(roles);
        }
    }

    @Override
    public void deleteSecondFactorSetting(@Nonnull String twoFactorAuthSettingId)
    {
        LifePreconditions.checkNotNull(twoFactorAuthSettingId, "The twoFactorAuthSettingId must be provided.");
        twoFactorAuthService.deleteSecondFactorSetting(twoFactorAuthSettingId);
    }

    @Override
    public String getServiceName() {
        return "LegacyTwoFactorAuthService";
    }
}
