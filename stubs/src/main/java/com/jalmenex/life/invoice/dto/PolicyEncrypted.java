// Stand-in for the platform's API: encrypted insurance policy DTO.
package com.jalmenex.life.invoice.dto;

import org.joda.time.DateTime;

public class PolicyEncrypted extends AbstractInvoiceEncrypted {
    private String insuredPersonId;
    private DateTime validFrom;

    public String getInsuredPersonId() { return insuredPersonId; }
    public void setInsuredPersonId(String insuredPersonId) { this.insuredPersonId = insuredPersonId; }

    public DateTime getValidFrom() { return validFrom; }
    public void setValidFrom(DateTime validFrom) { this.validFrom = validFrom; }
}
