/*
 * Mutable bean for a message with a subject, body text, thread identifier, sender UUID and
 * attachment files, all stored and returned as given.
 */
package com.jalmenex.life.client.util.legacy;

import com.jalmenex.life.client.data.AttachmentFile;
import java.util.List;
import java.util.UUID;

/** The older JSON form of a message payload; the body is called "message". */
public class LegacyMessage {
    private String subject;
    private String message;
    /**
     * threadId is a plain string, while sender is typed UUID, so a sender value not in UUID form
     * cannot be held here.
     */
    private String threadId;
    private UUID sender;
    /**
     * Null until set; the caller and this bean share the list.
     */
    private List<AttachmentFile> attachments;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public UUID getSender() {
        return sender;
    }

    public void setSender(UUID sender) {
        this.sender = sender;
    }

    public List<AttachmentFile> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentFile> attachments) {
        this.attachments = attachments;
    }

}
