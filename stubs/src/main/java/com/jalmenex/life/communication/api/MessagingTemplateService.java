// Stand-in for the platform's API: messaging template service (module "Communication").
package com.jalmenex.life.communication.api;

public interface MessagingTemplateService {
}
