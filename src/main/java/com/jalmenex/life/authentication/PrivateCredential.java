package com.jalmenex.life.authentication;

import com.jalmenex.life.pki.dto.Credential;

/** A credential with its secret keys: the public part as stored by the platform plus the keys only the owner holds. */
public class PrivateCredential extends CredentialKeys {
    private String cgmNumber;
    private Credential publicCredential;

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
