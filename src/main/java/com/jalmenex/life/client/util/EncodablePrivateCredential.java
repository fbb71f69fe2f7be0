/*
 * Mutable bean that carries a private credential's key material as raw byte arrays, next to an
 * identifier string and the matching public Credential. No accessor checks or converts anything.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.pki.dto.Credential;

/** A private credential in a JSON-friendly form: the private key PKCS#8-encoded. */
public class EncodablePrivateCredential {
    /**
     * Holds whatever bytes the caller sets; no code here performs the PKCS#8 encoding or decoding.
     */
    private byte[] privateKeyEncoded;
    private byte[] authenticationKey;
    private byte[] derivationKey;
    private String cgmNumber;
    private Credential publicCredential;

    public byte[] getPrivateKeyEncoded() {
        return privateKeyEncoded;
    }

    /**
     * Setters and getters pass array references straight through. Changing an array after setting
     * it therefore also changes what the getter returns.
     */
    public void setPrivateKeyEncoded(byte[] privateKeyEncoded) {
        this.privateKeyEncoded = privateKeyEncoded;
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
