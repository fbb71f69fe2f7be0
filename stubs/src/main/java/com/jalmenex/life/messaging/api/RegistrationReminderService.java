// Stand-in for the platform's API: registration reminder service (module "Messaging").
package com.jalmenex.life.messaging.api;

public interface RegistrationReminderService {
}
