// Stand-in for the platform's API: signed invoice read right.
package com.jalmenex.life.invoice.dto;

import org.joda.time.DateTime;

public class Right {
    private String invoiceId;
    private String ownerId;
    private String issuerId;
    private String recipientId;
    private DateTime validFrom;
    private DateTime validUntil;
    private byte[] encryptedInvoiceKey;
    private byte[] signature;
    private String signatureCredentials;

    public String getInvoiceId() { return invoiceId; }
    public void setInvoiceId(String invoiceId) { this.invoiceId = invoiceId; }

    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }

    public String getIssuerId() { return issuerId; }
    public void setIssuerId(String issuerId) { this.issuerId = issuerId; }

    public String getRecipientId() { return recipientId; }
    public void setRecipientId(String recipientId) { this.recipientId = recipientId; }

    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }

    public DateTime getValidUntil() { return validUntil; }
    public void setValidUntil(DateTime validUntil) { this.validUntil = validUntil; }

    public byte[] getEncryptedInvoiceKey() { return encryptedInvoiceKey; }
    public void setEncryptedInvoiceKey(byte[] encryptedInvoiceKey) { this.encryptedInvoiceKey = encryptedInvoiceKey; }

    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }

    public String getSignatureCredentials() { return signatureCredentials; }
    public void setSignatureCredentials(String signatureCredentials) { this.signatureCredentials = signatureCredentials; }
}
