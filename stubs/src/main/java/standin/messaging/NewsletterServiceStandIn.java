// Stand-in for the platform's backend: Messaging NewsletterService (the newsletters offered and who signed up).
package standin.messaging;

import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.ValidationException;
import com.jalmenex.life.messaging.api.NewsletterService;
import com.jalmenex.life.messaging.dto.Newsletter;
import com.jalmenex.life.messaging.dto.NewsletterRegistration;
import standin.StandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registrations are kept as sent (signature included), one per participant and newsletter. */
public class NewsletterServiceStandIn extends StandIn<NewsletterService> {

    private static final List<Newsletter> NEWSLETTERS = List.of(
            newsletter("newsletter-patients", "PATIENT", "EMAIL", "News for patients"),
            newsletter("newsletter-practices", "PRACTICE", "EMAIL", "News for practices"));

    private final Map<String, NewsletterRegistration> registrations = new ConcurrentHashMap<>();

    private static Newsletter newsletter(String id, String category, String type, String name) {
        Newsletter n = new Newsletter();
        n.setId(id);
        n.setCategory(category);
        n.setNewsletterType(type);
        n.setName(name);
        return n;
    }

    public List<Newsletter> getAllNewslettersWithType(String category, String newsletterType) {
        return NEWSLETTERS.stream().filter(n -> n.getCategory().equals(category)
                && (newsletterType == null || newsletterType.equals(n.getNewsletterType()))).toList();
    }

    public NewsletterRegistration createNewsletterRegistration(NewsletterRegistration registration, String token) {
        String me = me();
        if (!me.equals(registration.getParticipantId()) || registration.getSignature() == null) {
            throw new ValidationException("a registration is signed by its participant");
        }
        if (NEWSLETTERS.stream().noneMatch(n -> n.getId().equals(registration.getMessagingTemplateId()))) {
            throw new ElementNotFoundException("no newsletter " + registration.getMessagingTemplateId());
        }
        registrations.put(me + "/" + registration.getMessagingTemplateId(), registration);
        return registration;
    }

    public List<NewsletterRegistration> findNewsletterRegistrationsForCurrentUser() {
        String prefix = me() + "/";
        return registrations.entrySet().stream().filter(e -> e.getKey().startsWith(prefix)).map(Map.Entry::getValue).toList();
    }

    public void unregister(NewsletterRegistration registration) {
        String key = me() + "/" + registration.getMessagingTemplateId();
        if (!registrations.containsKey(key)) {
            throw new ElementNotFoundException("not registered for " + registration.getMessagingTemplateId());
        }
        registrations.put(key, registration);
    }
}
