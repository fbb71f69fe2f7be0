// Stand-in for the platform's API: newsletter directory service (module "Messaging").
package com.jalmenex.life.messaging.api;

public interface NewsletterDirectoryService {
}
