// Stand-in for the platform's backend: Messaging MessagingService (text messages built from a template token).
package standin.messaging;

import com.jalmenex.life.messaging.api.MessagingService;
import com.jalmenex.life.messaging.dto.Message;
import standin.StandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessagingServiceStandIn extends StandIn<MessagingService> {

    /** What was sent, in order (a local platform delivers nothing). */
    public final List<Message> sent = new CopyOnWriteArrayList<>();

    public void sendTokenMessages(List<Message> messages) {
        sent.addAll(messages);
    }
}
