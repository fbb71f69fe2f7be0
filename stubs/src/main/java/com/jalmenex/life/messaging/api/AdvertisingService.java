// Stand-in for the platform's API: advertising service (module "Messaging").
package com.jalmenex.life.messaging.api;

public interface AdvertisingService {
}
