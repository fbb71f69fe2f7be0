// Stand-in for the platform's API: exception AuthorizationExpiredException.
package com.jalmenex.life.common.exceptions;

public class AuthorizationExpiredException extends RuntimeException {
    public AuthorizationExpiredException() {
    }

    public AuthorizationExpiredException(String message) {
        super(message);
    }

    public AuthorizationExpiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizationExpiredException(Throwable cause) {
        super(cause);
    }
}
