// Stand-in for the platform's API: owner's symmetric key copy and HMAC of one MDO.
package com.jalmenex.life.medicaldata.dto;

public class SymmetricKeyAndSignature {
    private String mdoId;
    private byte[] key;
    private byte[] signature;

    public String getMdoId() { return mdoId; }
    public void setMdoId(String mdoId) { this.mdoId = mdoId; }
    public byte[] getKey() { return key; }
    public void setKey(byte[] key) { this.key = key; }
    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }
}
