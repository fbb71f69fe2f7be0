// Stand-in for the platform's API: encrypted submission of invoices to an insurer.
package com.jalmenex.life.invoice.dto;

import java.util.Collection;

public class SubmissionEncrypted extends AbstractInvoiceEncrypted {
    private String recipient;
    private Collection<InvoiceEncrypted> invoices;

    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }

    public Collection<InvoiceEncrypted> getInvoices() { return invoices; }
    public void setInvoices(Collection<InvoiceEncrypted> invoices) { this.invoices = invoices; }
}
