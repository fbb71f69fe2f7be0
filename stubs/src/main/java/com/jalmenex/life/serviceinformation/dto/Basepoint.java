// Stand-in for the platform's API: serviceinformation DTO Basepoint.
package com.jalmenex.life.serviceinformation.dto;

public class Basepoint {
    private String domainParameters;
    private byte[] basepoint;

    public String getDomainParameters() {
        return domainParameters;
    }

    public void setDomainParameters(String domainParameters) {
        this.domainParameters = domainParameters;
    }

    public byte[] getBasepoint() {
        return basepoint;
    }

    public void setBasepoint(byte[] basepoint) {
        this.basepoint = basepoint;
    }
}
