// Stand-in for the platform's API: serviceinformation DTO Customization.
package com.jalmenex.life.serviceinformation.dto;

public class Customization {
    private String serverName;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
