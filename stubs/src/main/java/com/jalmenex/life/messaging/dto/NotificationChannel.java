// Stand-in for the platform's API: channel of a notification.
package com.jalmenex.life.messaging.dto;

public enum NotificationChannel {
    EMAIL("email"), SMS("sms");

    private final String code;

    NotificationChannel(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
