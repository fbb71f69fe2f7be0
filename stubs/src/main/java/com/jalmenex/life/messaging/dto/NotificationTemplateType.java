// Stand-in for the platform's API: template engine of a notification.
package com.jalmenex.life.messaging.dto;

public enum NotificationTemplateType {
    velocity
}
