// Stand-in for the outside REST client library: the app identification a RestClient sends.
package com.jalmenex.life.restclient;

public final class OAuthInfo {
    private final String appId;
    private final String appVersion;
    private final String appPlatform;
    private final String apiKey;

    public OAuthInfo(String appId, String appVersion, String appPlatform, String apiKey) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.appPlatform = appPlatform;
        this.apiKey = apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppPlatform() {
        return appPlatform;
    }

    public String getApiKey() {
        return apiKey;
    }
}
