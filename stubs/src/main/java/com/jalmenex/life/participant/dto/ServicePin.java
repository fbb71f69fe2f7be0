// Stand-in for the platform's API: participant DTO ServicePin.
package com.jalmenex.life.participant.dto;

public class ServicePin {
    private String pin;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
