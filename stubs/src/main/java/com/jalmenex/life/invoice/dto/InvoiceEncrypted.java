// Stand-in for the platform's API: encrypted invoice DTO.
package com.jalmenex.life.invoice.dto;

import java.util.List;

public class InvoiceEncrypted extends AbstractInvoiceEncrypted {
    private String externalId;
    private Boolean archived;
    private Boolean structuredData;
    private String yearOfInvoice;
    private String status;
    private String aidAgencyStatus;
    private Boolean viewed;
    private Boolean cancelled;
    private Boolean directPaymentRequested;
    private List<String> statusTransitions;
    private byte[] privateDataEncrypted;

    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }

    public Boolean getArchived() { return archived; }
    public void setArchived(Boolean archived) { this.archived = archived; }

    public Boolean getStructuredData() { return structuredData; }
    public void setStructuredData(Boolean structuredData) { this.structuredData = structuredData; }

    public String getYearOfInvoice() { return yearOfInvoice; }
    public void setYearOfInvoice(String yearOfInvoice) { this.yearOfInvoice = yearOfInvoice; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getAidAgencyStatus() { return aidAgencyStatus; }
    public void setAidAgencyStatus(String aidAgencyStatus) { this.aidAgencyStatus = aidAgencyStatus; }

    public Boolean getViewed() { return viewed; }
    public void setViewed(Boolean viewed) { this.viewed = viewed; }

    public Boolean getCancelled() { return cancelled; }
    public void setCancelled(Boolean cancelled) { this.cancelled = cancelled; }

    public Boolean getDirectPaymentRequested() { return directPaymentRequested; }
    public void setDirectPaymentRequested(Boolean directPaymentRequested) { this.directPaymentRequested = directPaymentRequested; }

    public List<String> getStatusTransitions() { return statusTransitions; }
    public void setStatusTransitions(List<String> statusTransitions) { this.statusTransitions = statusTransitions; }

    public byte[] getPrivateDataEncrypted() { return privateDataEncrypted; }
    public void setPrivateDataEncrypted(byte[] privateDataEncrypted) { this.privateDataEncrypted = privateDataEncrypted; }
}
