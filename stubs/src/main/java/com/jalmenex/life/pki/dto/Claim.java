// Stand-in for the platform's API: pki DTO Claim.
package com.jalmenex.life.pki.dto;

public class Claim {
    private String claim;
    private String claimType;
    private Credential credential;

    public String getClaim() {
        return claim;
    }

    public void setClaim(String claim) {
        this.claim = claim;
    }

    public String getClaimType() {
        return claimType;
    }

    public void setClaimType(String claimType) {
        this.claimType = claimType;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }
}
