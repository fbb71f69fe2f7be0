// Stand-in for the platform's API: exception InconsistentDataException.
package com.jalmenex.life.common.exceptions;

public class InconsistentDataException extends Exception {
    public InconsistentDataException() {
    }

    public InconsistentDataException(String message) {
        super(message);
    }

    public InconsistentDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public InconsistentDataException(Throwable cause) {
        super(cause);
    }
}
