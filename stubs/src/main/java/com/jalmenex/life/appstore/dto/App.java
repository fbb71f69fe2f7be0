// Stand-in for the platform's API: app DTO.
package com.jalmenex.life.appstore.dto;

public class App {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
