// Stand-in for the platform's API: participant DTO CustodianMappingEncrypted.
package com.jalmenex.life.participant.dto;

public class CustodianMappingEncrypted {
    private byte[] custodianKey;
    private byte[] payload;

    public byte[] getCustodianKey() {
        return custodianKey;
    }

    public void setCustodianKey(byte[] custodianKey) {
        this.custodianKey = custodianKey;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
