// Stand-in for the platform's API: security service interface TwoFactorAuthService.
package com.jalmenex.life.security.api;

import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.security.dto.AuthToken;
import com.jalmenex.life.security.dto.TwoFactorAuthSetting;
import java.util.Collection;

public interface TwoFactorAuthService {
    TwoFactorAuthSetting initializeSecondFactorSetting(TwoFactorAuthSetting setting);
    Collection<TwoFactorAuthSetting> findSettings();
    Collection<TwoFactorAuthSetting> findSettingsByCgmId(String cgmId);
    TwoFactorAuthSetting verifySecondFactorSetting(String twoFactorAuthSettingId, String code, String userId);
    void activateSecondFactorSetting(String twoFactorAuthSettingId, AuthToken authToken, String code) throws AuthenticationException;
    void deleteSecondFactorSetting(String twoFactorAuthSettingId);
}
