// Stand-in for the platform's API: kind of restriction on a notification.
package com.jalmenex.life.messaging.dto;

public enum NotificationRestrictionType {
    CALENDAR
}
