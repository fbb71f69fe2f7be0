// Stand-in for the platform's API: pki DTO PublicCredential.
package com.jalmenex.life.pki.dto;

public class PublicCredential {
    private String id;
    private String participant;
    private byte[] publicKey;
    private String publicKeyFormat;
    private String publicKeyParameters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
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
}
