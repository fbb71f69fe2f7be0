// Stand-in for the platform's API: teleconsultation DTO.
package com.jalmenex.life.teleconsultation.dto;

public class ElViAccessCode {
    private String code;
    private String redirectUrl;

    public ElViAccessCode() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
