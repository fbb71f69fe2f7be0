// Stand-in for the platform's API: app store backend service.
package com.jalmenex.life.appstore.api;

public interface AppService {
    String findAppUrl(String appId, String platform, String version, String purpose);
    String findAppProperty(String propertyName, String appId, String platform, String version);
}
