// Stand-in for the platform's API: answer to a direct-connection request.
package com.jalmenex.life.messaging.dto;

import com.jalmenex.life.common.dto.ErrorObject;

public class PushResponse {
    private ErrorObject error;
    private byte[] data;

    public PushResponse() {
    }

    public ErrorObject getError() { return error; }
    public void setError(ErrorObject error) { this.error = error; }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
