// Stand-in for the platform's API: error answered by the recipient of a direct-connection request.
package com.jalmenex.life.messaging.exceptions;

import com.jalmenex.life.common.dto.ErrorObject;

public class DirectConnectionException extends RuntimeException {
    private final ErrorObject error;

    public DirectConnectionException(String message) {
        super(message);
        this.error = null;
    }

    public DirectConnectionException(ErrorObject error) {
        super(error == null ? null : error.getType() + ": " + error.getMessage());
        this.error = error;
    }

    public ErrorObject getError() {
        return error;
    }
}
