// Stand-in for the outside crypto library: a password-derived EC key pair with its derivation secret T2.
package com.compugroup.vitax.crypto;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

public final class DerivedKeyPair {
    private final ECPrivateKey privateKey;
    private final ECPublicKey publicKey;
    private final byte[] t2;

    public DerivedKeyPair(ECPrivateKey privateKey, ECPublicKey publicKey, byte[] t2) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.t2 = t2.clone();
    }

    public ECPrivateKey getPrivateKey() {
        return privateKey;
    }

    public ECPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getT2() {
        return t2.clone();
    }
}
