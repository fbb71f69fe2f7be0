// Stand-in for the platform's API: prostorage DTO G3ConnectivityTransfer.
package com.jalmenex.life.prostorage.dto;

public class G3ConnectivityTransfer {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
