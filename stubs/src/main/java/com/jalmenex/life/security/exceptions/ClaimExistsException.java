// Stand-in for the platform's API: exception ClaimExistsException.
package com.jalmenex.life.security.exceptions;

public class ClaimExistsException extends Exception {
    public ClaimExistsException() {
    }

    public ClaimExistsException(String message) {
        super(message);
    }

    public ClaimExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClaimExistsException(Throwable cause) {
        super(cause);
    }
}
