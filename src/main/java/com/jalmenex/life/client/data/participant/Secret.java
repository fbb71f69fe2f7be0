/*
 * Describes one secret as a plain mutable bean with an owner, a recipient, a type string and raw
 * value bytes. Unlike its neighbours, it implements no Encryptable and marks no field @Encrypted.
 */
package com.jalmenex.life.client.data.participant;

/** A secret stored for a participant. */
public class Secret {
    private String owner;
    private String recipient;
    private String type;
    private byte[] value;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Keeps the given array by reference, not a copy.
     */
    public void setValue(byte[] value) {
        this.value = value;
    }

}
