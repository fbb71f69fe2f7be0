/*
 * Declares the second-factor lifecycle: initializing a setting, verifying it with a code and user
 * id, activating it with a password, listing settings for the caller or a given id, and deleting
 * one.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import java.util.Collection;

public interface TwoFactorAuthService extends LifeService {
    TwoFactorAuthSetting initializeSecondFactorSetting(TwoFactorAuthSetting twoFactorAuthSetting);
    Collection<TwoFactorAuthSetting> findSettings();
    Collection<TwoFactorAuthSetting> findSettingsByCgmId(String cgmId);
    TwoFactorAuthSetting verifySecondFactorSetting(String twoFactorAuthSettingId, String code, String userId);
    /**
     * Only activation declares AuthenticationException.
     */
    void activateSecondFactorSetting(String twoFactorAuthSettingId, String password) throws AuthenticationException;
    void deleteSecondFactorSetting(String twoFactorAuthSettingId);
}
