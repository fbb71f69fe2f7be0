// Stand-in for the platform's API: oauth2 DTO OpenIdUserInfo.
package com.jalmenex.life.oauth2.dto;

public class OpenIdUserInfo {
}
