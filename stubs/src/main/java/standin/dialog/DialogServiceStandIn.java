// Stand-in for the platform's backend: Dialog DialogService (encrypted messages, their flags and attachments).
package standin.dialog;

import com.jalmenex.life.common.dto.AttachmentFileEncrypted;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.dialog.api.DialogService;
import com.jalmenex.life.dialog.dto.MessageEncrypted;
import com.jalmenex.life.dialog.dto.MessageType;
import com.jalmenex.life.dialog.dto.SendNotificationMessageResponse;
import org.joda.time.DateTime;
import standin.StandIn;
import standin.messaging.TemplateServiceStandIn;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class DialogServiceStandIn extends StandIn<DialogService> {

    /** A sent message as kept: the envelope, who sent it, the flags per reader and the attachments' URLs. */
    private record Stored(MessageEncrypted message, String sender, Map<String, Integer> flags,
            Map<String, String> attachmentUrls) {
    }

    /** What a fresh platform accepts as attachments. */
    private static final List<String> MIME_TYPES = List.of("application/pdf", "image/jpeg", "image/png", "text/plain");

    private final Map<String, Stored> messages = new ConcurrentHashMap<>();

    public String sendMessage(MessageEncrypted message, List<AttachmentFileEncrypted> attachments) {
        String sender = caller();
        message.setId(UUID.randomUUID().toString());
        message.setDateSent(DateTime.now());
        message.setFlags(0);
        Map<String, String> urls = new ConcurrentHashMap<>();
        for (AttachmentFileEncrypted a : attachments == null ? List.<AttachmentFileEncrypted>of() : attachments) {
            urls.put(a.getAttachmentId(), server.storeBlob(a.getContent()));
        }
        messages.put(message.getId(), new Stored(message, sender, new ConcurrentHashMap<>(), urls));
        return message.getId();
    }

    public SendNotificationMessageResponse sendMessageWithNotification(MessageEncrypted message,
            List<AttachmentFileEncrypted> attachments) {
        SendNotificationMessageResponse response = new SendNotificationMessageResponse();
        response.setMessageId(sendMessage(message, attachments));
        response.setMessageTemplate(server.standIn(TemplateServiceStandIn.class).template("MESSAGE_NOTIFICATION"));
        return response;
    }

    public MessageEncrypted getById(String id, byte[] pseudonym, String participantId, MessageType type,
            boolean includeRead) {
        String me = caller();
        Stored s = messages.get(id);
        if (s == null || !mine(s, me) || !includeRead && read(s, me)) {
            throw new ElementNotFoundException("no message " + id);
        }
        return answer(s, me);
    }

    public List<MessageEncrypted> getMyMessages(byte[] pseudonym, MessageType type, boolean includeRead,
            DateTime from, DateTime until, Collection<String> participantIds, ListPage listPage) {
        String me = caller();
        Stream<Stored> found = find(me, pseudonym, includeRead, from, until, participantIds);
        if (listPage != null) {
            ListPage page = ListPage.checkListPage(listPage, Integer.MAX_VALUE);
            found = found.skip(page.getStart()).limit(page.getRows());
        }
        return found.map(s -> answer(s, me)).toList();
    }

    public int getMyMessagesCount(byte[] pseudonym, MessageType type, boolean includeRead, DateTime from,
            DateTime until, Collection<String> participantIds) {
        return (int) find(caller(), pseudonym, includeRead, from, until, participantIds).count();
    }

    public List<MessageEncrypted> getReceivedMessages(byte[] pseudonym, MessageType type, boolean includeRead,
            DateTime from, DateTime until, Collection<String> participantIds) {
        String me = caller();
        return find(me, null, includeRead, from, until, participantIds).map(s -> answer(s, me)).toList();
    }

    public void setMessageFlag(String id, int flag) {
        String me = caller();
        mineOrFail(id, me).flags.merge(me, flag, (a, b) -> a | b);
    }

    public void unsetMessageFlag(String id, int flag) {
        String me = caller();
        mineOrFail(id, me).flags.merge(me, 0, (a, b) -> a & ~flag);
    }

    /** The message's keys for the reader (recipient as owner, sender as creator) and the attachment's URL. */
    public KeyContainer fillKeyContainer(String messageId, String attachmentId) {
        Stored s = mineOrFail(messageId, caller());
        String url = s.attachmentUrls.get(attachmentId);
        if (url == null) {
            throw new ElementNotFoundException("no attachment " + attachmentId);
        }
        MessageEncrypted m = s.message;
        KeyContainer c = new KeyContainer();
        c.setOwner(m.getRecipient());
        c.setAsymmetricKeyOwner(m.getKeyRecipient());
        c.setSymmetricKeyOwner(m.getSymmetricKeyRecipient());
        c.setCreator(s.sender);
        c.setCreatorPseudonym(m.getSenderPseudonym());
        c.setAsymmetricKeyCreator(m.getKeySender());
        c.setSymmetricKeyCreator(m.getSymmetricKeySender());
        c.setDocumentUrl(url);
        c.setExpires(300);
        return c;
    }

    public List<String> getValidMimeTypesForAttachments() {
        return MIME_TYPES;
    }

    /** Received by me, or sent under that pseudonym (none: received only), in the time span, with those parties. */
    private Stream<Stored> find(String me, byte[] pseudonym, boolean includeRead, DateTime from, DateTime until,
            Collection<String> participantIds) {
        return messages.values().stream()
                .filter(s -> me.equals(s.message.getRecipient())
                        || pseudonym != null && me.equals(s.sender) && Arrays.equals(pseudonym, s.message.getSenderPseudonym()))
                .filter(s -> includeRead || !read(s, me))
                .filter(s -> within(s.message.getDateSent(), from, until))
                .filter(s -> participantIds == null || participantIds.contains(s.sender)
                        || participantIds.contains(s.message.getRecipient()))
                .sorted(Comparator.comparing(s -> s.message.getDateSent()));
    }

    /** How many messages the participant sent or received in the time span. */
    long count(String participantId, DateTime from, DateTime until) {
        return messages.values().stream().filter(s -> mine(s, participantId) && within(s.message.getDateSent(), from, until)).count();
    }

    private static boolean mine(Stored s, String me) {
        return me.equals(s.sender) || me.equals(s.message.getRecipient());
    }

    private Stored mineOrFail(String id, String me) {
        Stored s = messages.get(id);
        if (s == null || !mine(s, me)) {
            throw new ElementNotFoundException("no message " + id);
        }
        return s;
    }

    private static boolean read(Stored s, String me) {
        return (s.flags.getOrDefault(me, 0) & 1) != 0;
    }

    /** The envelope with the reader's own flags. */
    private MessageEncrypted answer(Stored s, String me) {
        MessageEncrypted m = standin.StandIn.copy(s.message);
        m.setFlags(s.flags.getOrDefault(me, 0));
        return m;
    }

    private String caller() {
        return server.standIn(standin.security.AccountServiceStandIn.class).current().participant.getId();
    }
}
