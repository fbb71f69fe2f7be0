/*
 * Pairs a document id with the list of AttachmentFile entries that make up the document. The
 * accessors store and return the list reference as given, so changes made through it show up here.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.AttachmentFile;
import java.util.List;

/** A document of an invoice and its files. */
public class InvoiceDocument {
    private String documentId;
    private List<AttachmentFile> invoiceFiles;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public List<AttachmentFile> getInvoiceFiles() {
        return invoiceFiles;
    }

    public void setInvoiceFiles(List<AttachmentFile> invoiceFiles) {
        this.invoiceFiles = invoiceFiles;
    }

}
