// Stand-in for the platform's API: recipient's answer to a polled direct-connection request.
package com.jalmenex.life.messaging.dto;

import com.jalmenex.life.common.dto.ErrorObject;

public class PushResponseObject {
    private String requestId;
    private ErrorObject error;
    private byte[] data;

    public PushResponseObject() {
    }

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }

    public ErrorObject getError() { return error; }
    public void setError(ErrorObject error) { this.error = error; }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
