// Stand-in for the platform's API: common DTO AbstractEncrypted.
package com.jalmenex.life.common.dto;

public abstract class AbstractEncrypted {
    private String id;
    private byte[] payload;
    private String payloadEncoding;
    private byte[] pseudo;
    private byte[] keyPatient;
    private byte[] symmetricKeyPatient;
    private byte[] keyInstitution;
    private byte[] symmetricKeyInstitution;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getPayloadEncoding() {
        return payloadEncoding;
    }

    public void setPayloadEncoding(String payloadEncoding) {
        this.payloadEncoding = payloadEncoding;
    }

    public byte[] getPseudo() {
        return pseudo;
    }

    public void setPseudo(byte[] pseudo) {
        this.pseudo = pseudo;
    }

    public byte[] getKeyPatient() {
        return keyPatient;
    }

    public void setKeyPatient(byte[] keyPatient) {
        this.keyPatient = keyPatient;
    }

    public byte[] getSymmetricKeyPatient() {
        return symmetricKeyPatient;
    }

    public void setSymmetricKeyPatient(byte[] symmetricKeyPatient) {
        this.symmetricKeyPatient = symmetricKeyPatient;
    }

    public byte[] getKeyInstitution() {
        return keyInstitution;
    }

    public void setKeyInstitution(byte[] keyInstitution) {
        this.keyInstitution = keyInstitution;
    }

    public byte[] getSymmetricKeyInstitution() {
        return symmetricKeyInstitution;
    }

    public void setSymmetricKeyInstitution(byte[] symmetricKeyInstitution) {
        this.symmetricKeyInstitution = symmetricKeyInstitution;
    }
}
