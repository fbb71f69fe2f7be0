// Stand-in for the platform's API: push notification service (module "PushNotifications").
package com.jalmenex.life.pushnotifications.api;

public interface PushNotificationService {
}
