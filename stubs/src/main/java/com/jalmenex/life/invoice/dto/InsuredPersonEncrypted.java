// Stand-in for the platform's API: encrypted insured person DTO.
package com.jalmenex.life.invoice.dto;

public class InsuredPersonEncrypted extends AbstractInvoiceEncrypted {
    private String insuredPersonId;

    public String getInsuredPersonId() { return insuredPersonId; }
    public void setInsuredPersonId(String insuredPersonId) { this.insuredPersonId = insuredPersonId; }
}
