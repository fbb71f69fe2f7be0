// Stand-in for the platform's API: security enum of the confidential account-portal URL parameters.
package com.jalmenex.life.security.dto;

public enum AccountPortalUrlParameter {
    DECRYPTION_KEY("decryptionKey"), OTP_TOKEN("otpToken");

    private final String name;

    AccountPortalUrlParameter(String name) {
        this.name = name;
    }

    /** The parameter's name in the URL. */
    public String getName() {
        return name;
    }
}
