// Stand-in for the platform's API: stored payment method.
package com.jalmenex.life.onlinepayment.dto;

public class PaymentMethod {
    private String id;
    private String region;
    private boolean enabled;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
