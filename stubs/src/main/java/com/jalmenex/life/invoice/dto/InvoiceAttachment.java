// Stand-in for the platform's API: invoice attachment blob (id relative to the object, encrypted content).
package com.jalmenex.life.invoice.dto;

public class InvoiceAttachment {
    private String internalId;
    private byte[] content;

    public String getInternalId() { return internalId; }
    public void setInternalId(String internalId) { this.internalId = internalId; }

    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
}
