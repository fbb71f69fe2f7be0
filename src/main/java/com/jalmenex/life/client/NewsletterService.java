/*
 * Declares newsletter operations: registering, listing newsletters by category and type, finding
 * the current user's registrations, and unregistering by passing a registration object.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.messaging.dto.Newsletter;
import com.jalmenex.life.messaging.dto.NewsletterRegistration;
import java.util.Collection;

public interface NewsletterService extends LifeService {
    NewsletterRegistration createNewsletterRegistration(NewsletterRegistration newsletterRegistration);
    Collection<Newsletter> getAllNewslettersWithType(String category, String newsletterType);
    Collection<NewsletterRegistration> findNewsletterRegistrationsForCurrentUser();
    void unregister(NewsletterRegistration newsletterRegistration);
}
