// Stand-in for the platform's API: exception OperationFailedException.
package com.jalmenex.life.common.exceptions;

public class OperationFailedException extends RuntimeException {
    public OperationFailedException() {
    }

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public OperationFailedException(Throwable cause) {
        super(cause);
    }
}
