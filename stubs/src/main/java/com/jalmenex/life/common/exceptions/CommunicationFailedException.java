// Stand-in for the platform's API: exception CommunicationFailedException.
package com.jalmenex.life.common.exceptions;

public class CommunicationFailedException extends RuntimeException {
    public CommunicationFailedException() {
    }

    public CommunicationFailedException(String message) {
        super(message);
    }

    public CommunicationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommunicationFailedException(Throwable cause) {
        super(cause);
    }
}
