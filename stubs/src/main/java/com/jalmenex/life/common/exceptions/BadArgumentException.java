// Stand-in for the platform's API: exception BadArgumentException.
package com.jalmenex.life.common.exceptions;

public class BadArgumentException extends RuntimeException {
    public BadArgumentException() {
    }

    public BadArgumentException(String message) {
        super(message);
    }

    public BadArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadArgumentException(Throwable cause) {
        super(cause);
    }
}
