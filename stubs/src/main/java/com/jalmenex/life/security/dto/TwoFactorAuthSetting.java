// Stand-in for the platform's API: security DTO TwoFactorAuthSetting.
package com.jalmenex.life.security.dto;

public class TwoFactorAuthSetting {
}
