/*
 * Holds the receipt for one submitted invoice. The ids linking it to the invoice, the submission
 * and the submission part, plus the receipt id, owner, creator and version, stay plain, while
 * directPaymentStatus is the only @Encrypted field. The accessors store and return references
 * without checks.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;

/** The receipt an insurance issues for a submitted invoice. */
public class InvoiceReceipt implements Encryptable {
    private String id;
    private Integer objVersion;
    private String creatorId;
    private String ownerId;
    /**
     * invoiceId, submissionId and submissionPartId are plain Strings. Nothing here checks that
     * they point to existing objects or to each other.
     */
    private String invoiceId;
    private String submissionId;
    private String submissionPartId;
    private String receiptId;
    /**
     * A free String rather than an enum, so any value is accepted and none is checked here.
     */
    @Encrypted
    private String directPaymentStatus;
    /**
     * getEncryptionKey hands out this same array, not a copy, so writes to it change the key
     * stored here.
     */
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    public String getSubmissionPartId() {
        return submissionPartId;
    }

    public void setSubmissionPartId(String submissionPartId) {
        this.submissionPartId = submissionPartId;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getDirectPaymentStatus() {
        return directPaymentStatus;
    }

    public void setDirectPaymentStatus(String directPaymentStatus) {
        this.directPaymentStatus = directPaymentStatus;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
