// Stand-in for the platform's API: direct-connection request as polled by its recipient.
package com.jalmenex.life.messaging.dto;

public class PushRequestObject {
    private String requestId;
    private String requestType;
    private byte[] data;
    /** The sender's ephemeral key of an end-to-end encrypted command, as pushed. */
    private byte[] publicKey;
    private String publicKeyFormat;

    public PushRequestObject() {
    }

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }

    public String getRequestType() { return requestType; }
    public void setRequestType(String requestType) { this.requestType = requestType; }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }

    public byte[] getPublicKey() { return publicKey; }
    public void setPublicKey(byte[] publicKey) { this.publicKey = publicKey; }

    public String getPublicKeyFormat() { return publicKeyFormat; }
    public void setPublicKeyFormat(String publicKeyFormat) { this.publicKeyFormat = publicKeyFormat; }
}
