/*
 * Holds the secret key material of one credential: an elliptic-curve private key and two
 * byte-array keys, set either all at once through the constructor or one by one through setters.
 */
package com.jalmenex.life.authentication;

import java.security.interfaces.ECPrivateKey;

/** The secret key material of a credential: private key, authentication key and derivation key. */
public class CredentialKeys {
    private ECPrivateKey privateKey;
    private byte[] authenticationKey;
    private byte[] derivationKey;

    /**
     * Leaves all three keys null until the setters fill them.
     */
    public CredentialKeys() {
    }

    /**
     * Keeps the given arrays by reference, so later changes made to them by the caller show
     * through the getters.
     */
    public CredentialKeys(ECPrivateKey privateKey, byte[] authenticationKey, byte[] derivationKey) {
        this.privateKey = privateKey;
        this.authenticationKey = authenticationKey;
        this.derivationKey = derivationKey;
    }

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
}
