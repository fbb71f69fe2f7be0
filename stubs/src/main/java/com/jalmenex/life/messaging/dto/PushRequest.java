// Stand-in for the platform's API: direct-connection request pushed to a recipient.
package com.jalmenex.life.messaging.dto;

public class PushRequest {
    private String recipient;
    private String requestType;
    private byte[] publicKey;
    private String publicKeyFormat;
    private byte[] data;

    public PushRequest() {
    }

    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }

    public String getRequestType() { return requestType; }
    public void setRequestType(String requestType) { this.requestType = requestType; }

    public byte[] getPublicKey() { return publicKey; }
    public void setPublicKey(byte[] publicKey) { this.publicKey = publicKey; }

    public String getPublicKeyFormat() { return publicKeyFormat; }
    public void setPublicKeyFormat(String publicKeyFormat) { this.publicKeyFormat = publicKeyFormat; }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
