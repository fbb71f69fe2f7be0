// Stand-in for the platform's API: exception BadStateException.
package com.jalmenex.life.common.exceptions;

public class BadStateException extends RuntimeException {
    public BadStateException() {
    }

    public BadStateException(String message) {
        super(message);
    }

    public BadStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadStateException(Throwable cause) {
        super(cause);
    }
}
