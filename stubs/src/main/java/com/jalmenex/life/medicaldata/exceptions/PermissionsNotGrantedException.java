// Stand-in for the platform's API: exception thrown when an app holds no permission for a patient's medical data.
package com.jalmenex.life.medicaldata.exceptions;

public class PermissionsNotGrantedException extends RuntimeException {
    public PermissionsNotGrantedException() {
    }

    public PermissionsNotGrantedException(String message) {
        super(message);
    }
}
