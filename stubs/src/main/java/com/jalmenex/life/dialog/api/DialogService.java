// Stand-in for the platform's API: dialog (messages) service (module "Dialog").
package com.jalmenex.life.dialog.api;

import com.jalmenex.life.common.dto.AttachmentFileEncrypted;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.dialog.dto.MessageEncrypted;
import com.jalmenex.life.dialog.dto.MessageType;
import com.jalmenex.life.dialog.dto.SendNotificationMessageResponse;
import java.util.Collection;
import java.util.List;
import org.joda.time.DateTime;

public interface DialogService {

    String sendMessage(MessageEncrypted message, List<AttachmentFileEncrypted> attachments);

    SendNotificationMessageResponse sendMessageWithNotification(MessageEncrypted message,
            List<AttachmentFileEncrypted> attachments);

    MessageEncrypted getById(String id, byte[] pseudonym, String participantId, MessageType type, boolean includeRead);

    List<MessageEncrypted> getMyMessages(byte[] pseudonym, MessageType type, boolean includeRead, DateTime from,
            DateTime until, Collection<String> participantIds, ListPage listPage);

    int getMyMessagesCount(byte[] pseudonym, MessageType type, boolean includeRead, DateTime from, DateTime until,
            Collection<String> participantIds);

    List<MessageEncrypted> getReceivedMessages(byte[] pseudonym, MessageType type, boolean includeRead,
            DateTime from, DateTime until, Collection<String> participantIds);

    void setMessageFlag(String id, int flag);

    void unsetMessageFlag(String id, int flag);

    KeyContainer fillKeyContainer(String messageId, String attachmentId);

    List<String> getValidMimeTypesForAttachments();
}
