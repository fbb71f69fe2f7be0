// Stand-in for the platform's API: serviceinformation DTO ServiceInformation.
package com.jalmenex.life.serviceinformation.dto;

public class ServiceInformation {
    private String server;
    private Basepoint basepoint;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Basepoint getBasepoint() {
        return basepoint;
    }

    public void setBasepoint(Basepoint basepoint) {
        this.basepoint = basepoint;
    }
}
