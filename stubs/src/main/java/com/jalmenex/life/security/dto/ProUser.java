// Stand-in for the platform's API: security DTO ProUser.
package com.jalmenex.life.security.dto;

import java.util.Collection;

public class ProUser {
    private String id;
    private String userName;
    private ProUserType accountType;
    private byte[] publicKey;
    private String publicKeyFormat;
    private Collection<ProUserInstitutionData> proUserInstitutionData;
    private byte[] keyDerivationSecret;
    private String keyDerivationSecretFormat;
    private byte[] salt;
    private Integer iterations;
    private byte[] authenticationKey;
    private byte[] keyDerivation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ProUserType getAccountType() {
        return accountType;
    }

    public void setAccountType(ProUserType accountType) {
        this.accountType = accountType;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKeyFormat() {
        return publicKeyFormat;
    }

    public void setPublicKeyFormat(String publicKeyFormat) {
        this.publicKeyFormat = publicKeyFormat;
    }

    public Collection<ProUserInstitutionData> getProUserInstitutionData() {
        return proUserInstitutionData;
    }

    public void setProUserInstitutionData(Collection<ProUserInstitutionData> proUserInstitutionData) {
        this.proUserInstitutionData = proUserInstitutionData;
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

    public byte[] getKeyDerivation() {
        return keyDerivation;
    }

    public void setKeyDerivation(byte[] keyDerivation) {
        this.keyDerivation = keyDerivation;
    }
}
