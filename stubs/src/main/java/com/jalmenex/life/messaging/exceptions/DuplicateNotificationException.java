// Stand-in for the platform's API: a notification with the given id exists already.
package com.jalmenex.life.messaging.exceptions;

public class DuplicateNotificationException extends RuntimeException {
    public DuplicateNotificationException() {
    }

    public DuplicateNotificationException(String message) {
        super(message);
    }
}
