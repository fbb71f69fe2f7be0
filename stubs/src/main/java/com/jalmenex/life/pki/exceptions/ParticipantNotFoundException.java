// Stand-in for the platform's API: exception ParticipantNotFoundException.
package com.jalmenex.life.pki.exceptions;

public class ParticipantNotFoundException extends RuntimeException {
    public ParticipantNotFoundException() {
    }

    public ParticipantNotFoundException(String message) {
        super(message);
    }

    public ParticipantNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParticipantNotFoundException(Throwable cause) {
        super(cause);
    }
}
