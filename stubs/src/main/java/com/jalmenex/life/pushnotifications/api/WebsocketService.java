// Stand-in for the platform's API: websocket service (module "PushNotifications").
package com.jalmenex.life.pushnotifications.api;

public interface WebsocketService {
}
