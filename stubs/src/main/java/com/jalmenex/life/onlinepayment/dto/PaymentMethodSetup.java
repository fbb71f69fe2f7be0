// Stand-in for the platform's API: payment method setup request.
package com.jalmenex.life.onlinepayment.dto;

public class PaymentMethodSetup {
    private String region;
    private String paymentMethodId;

    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }

    public String getPaymentMethodId() { return paymentMethodId; }
    public void setPaymentMethodId(String paymentMethodId) { this.paymentMethodId = paymentMethodId; }
}
