// Stand-in for the platform's API: security DTO AuthToken.
package com.jalmenex.life.security.dto;

public class AuthToken {
    private byte[] challenge;
    private byte[] signature;
    private byte[] salt;
    private Integer iterations;
    private byte[] keyDerivation;
    private byte[] keyDerivationSecret;
    private String keyDerivationSecretFormat;
    private byte[] publicKey;
    private String publicKeyFormat;
    private String publicKeyParameters;
    private byte[] intermediatePrivateKey;
    private String intermediatePrivateKeyFormat;

    public byte[] getChallenge() {
        return challenge;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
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

    public byte[] getKeyDerivation() {
        return keyDerivation;
    }

    public void setKeyDerivation(byte[] keyDerivation) {
        this.keyDerivation = keyDerivation;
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

    public String getPublicKeyParameters() {
        return publicKeyParameters;
    }

    public void setPublicKeyParameters(String publicKeyParameters) {
        this.publicKeyParameters = publicKeyParameters;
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
}
