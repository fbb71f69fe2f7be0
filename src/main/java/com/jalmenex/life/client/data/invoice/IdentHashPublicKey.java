/*
 * Pairs an ident hash string with a public key byte array and an IdentHashChangeType; the plain
 * accessors store and return the references as given.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.invoice.dto.IdentHashChangeType;

/** An ident hash with its public key and how it changed. */
public class IdentHashPublicKey {
    private String identHash;
    /**
     * getPublicKey returns this array itself, so a caller that writes into it changes the key held
     * here.
     */
    private byte[] publicKey;
    private IdentHashChangeType identHashChangeType;

    public String getIdentHash() {
        return identHash;
    }

    public void setIdentHash(String identHash) {
        this.identHash = identHash;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public IdentHashChangeType getIdentHashChangeType() {
        return identHashChangeType;
    }

    public void setIdentHashChangeType(IdentHashChangeType identHashChangeType) {
        this.identHashChangeType = identHashChangeType;
    }

}
