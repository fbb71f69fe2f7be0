// Stand-in for the platform's API: encrypted invoice receipt DTO.
package com.jalmenex.life.invoice.dto;

public class InvoiceReceiptEncrypted extends AbstractInvoiceEncrypted {
    private String invoiceId;
    private String submissionId;
    private String submissionPartId;
    private String receiptId;

    public String getInvoiceId() { return invoiceId; }
    public void setInvoiceId(String invoiceId) { this.invoiceId = invoiceId; }

    public String getSubmissionId() { return submissionId; }
    public void setSubmissionId(String submissionId) { this.submissionId = submissionId; }

    public String getSubmissionPartId() { return submissionPartId; }
    public void setSubmissionPartId(String submissionPartId) { this.submissionPartId = submissionPartId; }

    public String getReceiptId() { return receiptId; }
    public void setReceiptId(String receiptId) { this.receiptId = receiptId; }
}
