/*
 * Holds one submission. id, recipient and owner stay plain, and the comment is the only @Encrypted
 * field. The invoices travel as a plain Collection of Invoice objects, each with its own encrypted
 * fields and key.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import java.util.Collection;

/** A submission of invoices to an insurance. */
public class Submission implements Encryptable {
    private String id;
    private String recipient;
    private String ownerId;
    @Encrypted
    private String comment;
    /**
     * Not annotated, so the collection itself is not among this object's encrypted fields. The
     * reference is stored as given, so later changes to it show up here.
     */
    private Collection<Invoice> invoices;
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

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Collection<Invoice> getInvoices() {
        return invoices;
    }

    public void setInvoices(Collection<Invoice> invoices) {
        this.invoices = invoices;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
