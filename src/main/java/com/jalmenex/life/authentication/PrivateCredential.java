package com.jalmenex.life.authentication;

import com.jalmenex.life.pki.dto.Credential;

import java.security.interfaces.ECPrivateKey;

/** A credential with its secret keys: the public part as stored by the platform plus the keys only the owner holds. */
public class PrivateCredential {
    private ECPrivateKey privateKey;
    private byte[] authenticationKey;
    private byte[] derivationKey;
    private String cgmNumber;
    private Credential publicCredential;

    public ECPrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(ECPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getAuthenticationKey() {
        return authenticationKey;
    }

    public void setAuthenticationKey(byte[] authenticationKey) {
        this.authenticationKey = authenticationKey;
    }

    public byte[] getDerivationKey() {
        return derivationKey;
    }

    public void setDerivationKey(byte[] derivationKey) {
        this.derivationKey = derivationKey;
    }

    public String getCgmNumber() {
        return cgmNumber;
    }

    public void setCgmNumber(String cgmNumber) {
        this.cgmNumber = cgmNumber;
    }

    public Credential getPublicCredential() {
        return publicCredential;
    }

    public void setPublicCredential(Credential publicCredential) {
        this.publicCredential = publicCredential;
    }
}
