package com.jalmenex.life.client.data.contact;

/** Thrown when a contact cannot be created. */
public class ContactCreationException extends RuntimeException {
    public ContactCreationException(String message) {
        super(message);
    }

    public ContactCreationException(Throwable cause) {
        super(cause);
    }
}
