/*
 * Holds one link from a custodian client to its custodian as a mutable bean with plain getters and
 * setters and no logic of its own. The custodian key is the only field marked @Encrypted. The id,
 * type, custodian ids and encryptionKey are left unmarked, so code that handles Encryptable
 * objects can tell the two groups apart.
 */
package com.jalmenex.life.client.data.participant;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;

/** The mapping of a custodian client to its custodian, carrying the custodian key. */
public class CustodianMapping implements Encryptable {
    private String id;
    private String type;
    private String custodianId;
    private String custodianClientId;
    @Encrypted
    private byte[] custodianKey;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public byte[] getCustodianKey() {
        return custodianKey;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getCustodianKey.
     */
    public void setCustodianKey(byte[] custodianKey) {
        this.custodianKey = custodianKey;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
