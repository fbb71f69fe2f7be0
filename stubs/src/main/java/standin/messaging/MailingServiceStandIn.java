// Stand-in for the platform's backend: Messaging MailingService (mails from templates, kept instead of sent).
package standin.messaging;

import com.jalmenex.life.messaging.api.MailingService;
import com.jalmenex.life.messaging.dto.MailingObject;
import standin.StandIn;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailingServiceStandIn extends StandIn<MailingService> {

    /** Every mail asked for, in order. */
    public final List<MailingObject> sent = new CopyOnWriteArrayList<>();

    public void sendMessages(Collection<MailingObject> mails) {
        caller();
        sent.addAll(mails);
    }

    private String caller() {
        return server.standIn(standin.security.AccountServiceStandIn.class).current().participant.getId();
    }
}
