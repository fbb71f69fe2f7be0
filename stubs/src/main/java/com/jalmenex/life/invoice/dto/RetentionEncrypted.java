// Stand-in for the platform's API: encrypted retention DTO.
package com.jalmenex.life.invoice.dto;

import org.joda.time.DateTime;

public class RetentionEncrypted extends AbstractInvoiceEncrypted {
    private String insuredPersonId;
    private DateTime validFrom;
    private DateTime validUntil;

    public String getInsuredPersonId() { return insuredPersonId; }
    public void setInsuredPersonId(String insuredPersonId) { this.insuredPersonId = insuredPersonId; }

    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }

    public DateTime getValidUntil() { return validUntil; }
    public void setValidUntil(DateTime validUntil) { this.validUntil = validUntil; }
}
