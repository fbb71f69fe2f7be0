/*
 * Holds one dialog message. Delivery metadata (id, recipient, read state, send time) are plain
 * fields, while subject, body, thread id, sender and attachments are @Encrypted, alongside the
 * byte-array key. The accessors only store and return references, and no field is validated or
 * copied.
 */
package com.jalmenex.life.client.data.dialog;

import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import java.util.List;
import org.joda.time.DateTime;

/** A decrypted dialog message. @Encrypted properties travel in the payload (as LegacyMessage); the others mirror the message DTO. */
public class Message implements Encryptable {
    private String id;
    private String recipient;
    /**
     * Boxed so an unknown read state can stay null. Unboxing a null value into a boolean throws
     * NullPointerException.
     */
    private Boolean read;
    private DateTime dateSent;
    @Encrypted
    private String subject;
    @Encrypted
    private String body;
    @Encrypted
    private String threadId;
    @Encrypted
    private String sender;
    /**
     * The list reference is kept as given, so changes made through it after setAttachments show up
     * in this message.
     */
    @Encrypted
    private List<AttachmentFile> attachments;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public DateTime getDateSent() {
        return dateSent;
    }

    public void setDateSent(DateTime dateSent) {
        this.dateSent = dateSent;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public List<AttachmentFile> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentFile> attachments) {
        this.attachments = attachments;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
