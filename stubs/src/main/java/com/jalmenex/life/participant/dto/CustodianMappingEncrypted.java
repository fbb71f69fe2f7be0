// Stand-in for the platform's API: participant DTO CustodianMappingEncrypted.
package com.jalmenex.life.participant.dto;

public class CustodianMappingEncrypted {
    private byte[] custodianKey;
    private byte[] payload;
    /** In clear for the platform: whose mapping of which type. */
    private String type;
    private String custodianId;
    private String custodianClientId;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustodianId() {
        return custodianId;
    }

    public void setCustodianId(String custodianId) {
        this.custodianId = custodianId;
    }

    public String getCustodianClientId() {
        return custodianClientId;
    }

    public void setCustodianClientId(String custodianClientId) {
        this.custodianClientId = custodianClientId;
    }
}
