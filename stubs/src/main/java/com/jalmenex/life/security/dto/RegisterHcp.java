// Stand-in for the platform's API: security DTO RegisterHcp.
package com.jalmenex.life.security.dto;

public class RegisterHcp {
    private String actingSamClient;

    public String getActingSamClient() {
        return actingSamClient;
    }

    public void setActingSamClient(String actingSamClient) {
        this.actingSamClient = actingSamClient;
    }
}
