// Stand-in for the platform's API: oauth2 DTO AuthCodeResult.
package com.jalmenex.life.oauth2.dto;

public class AuthCodeResult {
    private String code;
    private String redirectUri;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }
}
