// Stand-in for the platform's API: security DTO PreparedPatientDataEncrypted.
package com.jalmenex.life.security.dto;

public class PreparedPatientDataEncrypted {
    private byte[] contextStateEncrypted;

    public byte[] getContextStateEncrypted() {
        return contextStateEncrypted;
    }

    public void setContextStateEncrypted(byte[] contextStateEncrypted) {
        this.contextStateEncrypted = contextStateEncrypted;
    }
}
