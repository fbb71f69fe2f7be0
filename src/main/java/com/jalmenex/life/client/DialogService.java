/*
 * Declares client operations on dialog messages: marking a message by id as read, unread,
 * important or unimportant; counting and listing received messages and the caller's own messages
 * over a date range; finding one message; sending with attachments and an optional email
 * notification; and reading attachment content in parts.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.dialog.Message;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.core.LifeService;
import org.joda.time.DateTime;
import java.util.Collection;
import java.util.List;

public interface DialogService extends LifeService {
    void markAsRead(String id);
    void markAsUnread(String id);
    void markAsImportant(String id);
    void markAsUnimportant(String id);
    /**
     * Each count method takes the same recipient ids, date bounds and read flag as its list
     * counterpart, while getMyMessages adds a ListPage for paging.
     */
    int countReceivedMessages(Collection<String> recipientIds, DateTime fromDate, DateTime untilDate, boolean includeReadMessages);
    List<Message> getReceivedMessages(Collection<String> recipientIds, DateTime fromDate, DateTime untilDate, boolean includeReadMessages);
    int getMyMessagesCount(Collection<String> recipientIds, DateTime fromDate, DateTime untilDate, boolean includeReadMessages);
    List<Message> getMyMessages(Collection<String> recipientIds, DateTime fromDate, DateTime untilDate, ListPage listPage, boolean includeReadMessages);
    Message findMessage(String id);
    String sendMessage(String recipientId, String subject, String body, String threadId, List<AttachmentFile> attachments);
    String sendMessageWithNotification(String recipientId, String subject, String body, String threadId, List<AttachmentFile> attachments, boolean sendEmailNotification);
    /**
     * Reads a byte range of one attachment, for which the caller supplies from, to and the total
     * length.
     */
    byte[] getPartialMessageAttachmentContent(String messageId, String attachmentId, int from, int to, int totalLength);
    List<String> getValidMimeTypesForAttachments();
}
