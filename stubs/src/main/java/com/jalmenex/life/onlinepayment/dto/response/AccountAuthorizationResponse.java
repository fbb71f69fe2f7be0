// Stand-in for the platform's API: payment account authorization response.
package com.jalmenex.life.onlinepayment.dto.response;

public class AccountAuthorizationResponse {
    private String physicianId;
    private boolean connected;

    public String getPhysicianId() { return physicianId; }
    public void setPhysicianId(String physicianId) { this.physicianId = physicianId; }

    public boolean isConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
}
