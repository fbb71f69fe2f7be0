// Stand-in for the platform's API: exception thrown when no classification right of an owner exists for a recipient.
package com.jalmenex.life.medicaldata.exceptions;

public class ClassificationRightNotFoundException extends RuntimeException {
    public ClassificationRightNotFoundException() {
    }

    public ClassificationRightNotFoundException(String message) {
        super(message);
    }
}
