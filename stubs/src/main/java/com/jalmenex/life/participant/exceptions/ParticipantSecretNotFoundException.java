// Stand-in for the platform's API: exception ParticipantSecretNotFoundException.
package com.jalmenex.life.participant.exceptions;

public class ParticipantSecretNotFoundException extends RuntimeException {
    public ParticipantSecretNotFoundException() {
    }

    public ParticipantSecretNotFoundException(String message) {
        super(message);
    }

    public ParticipantSecretNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParticipantSecretNotFoundException(Throwable cause) {
        super(cause);
    }
}
