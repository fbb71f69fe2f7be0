// Stand-in for the platform's API: newsletter service (module "Messaging").
package com.jalmenex.life.messaging.api;

import com.jalmenex.life.messaging.dto.Newsletter;
import com.jalmenex.life.messaging.dto.NewsletterRegistration;
import java.util.List;

public interface NewsletterService {

    NewsletterRegistration createNewsletterRegistration(NewsletterRegistration registration, String token);

    List<Newsletter> getAllNewslettersWithType(String category, String newsletterType);

    List<NewsletterRegistration> findNewsletterRegistrationsForCurrentUser();

    void unregister(NewsletterRegistration registration);
}
