// Stand-in for the platform's API: encrypted premium refund DTO.
package com.jalmenex.life.invoice.dto;

public class PremiumRefundEncrypted extends AbstractInvoiceEncrypted {
    private String insuredPersonId;
    private Integer year;

    public String getInsuredPersonId() { return insuredPersonId; }
    public void setInsuredPersonId(String insuredPersonId) { this.insuredPersonId = insuredPersonId; }

    public Integer getYear() { return year; }
    public void setYear(Integer year) { this.year = year; }
}
