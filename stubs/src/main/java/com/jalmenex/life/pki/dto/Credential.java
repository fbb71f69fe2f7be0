// Stand-in for the platform's API: pki DTO Credential.
package com.jalmenex.life.pki.dto;

import org.joda.time.DateTime;

public class Credential extends PublicCredential {
    private String claim;
    private String claimType;
    private byte[] salt;
    private Integer iterations;
    private byte[] authenticationKey;
    private byte[] keyDerivationSecret;
    private String keyDerivationSecretFormat;
    private byte[] keyDerivation;
    private byte[] intermediatePrivateKey;
    private String intermediatePrivateKeyFormat;
    private boolean valid;
    private DateTime validUntil;
    private String appId;
    private String description;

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

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public Integer getIterations() {
        return iterations;
    }

    public void setIterations(Integer iterations) {
        this.iterations = iterations;
    }

    public byte[] getAuthenticationKey() {
        return authenticationKey;
    }

    public void setAuthenticationKey(byte[] authenticationKey) {
        this.authenticationKey = authenticationKey;
    }

    public byte[] getKeyDerivationSecret() {
        return keyDerivationSecret;
    }

    public void setKeyDerivationSecret(byte[] keyDerivationSecret) {
        this.keyDerivationSecret = keyDerivationSecret;
    }

    public String getKeyDerivationSecretFormat() {
        return keyDerivationSecretFormat;
    }

    public void setKeyDerivationSecretFormat(String keyDerivationSecretFormat) {
        this.keyDerivationSecretFormat = keyDerivationSecretFormat;
    }

    public byte[] getKeyDerivation() {
        return keyDerivation;
    }

    public void setKeyDerivation(byte[] keyDerivation) {
        this.keyDerivation = keyDerivation;
    }

    public byte[] getIntermediatePrivateKey() {
        return intermediatePrivateKey;
    }

    public void setIntermediatePrivateKey(byte[] intermediatePrivateKey) {
        this.intermediatePrivateKey = intermediatePrivateKey;
    }

    public String getIntermediatePrivateKeyFormat() {
        return intermediatePrivateKeyFormat;
    }

    public void setIntermediatePrivateKeyFormat(String intermediatePrivateKeyFormat) {
        this.intermediatePrivateKeyFormat = intermediatePrivateKeyFormat;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public DateTime getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(DateTime validUntil) {
        this.validUntil = validUntil;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
