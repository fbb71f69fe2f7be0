// Stand-in for the platform's API: invoice search filter.
package com.jalmenex.life.invoice.dto;

import java.util.Collection;
import org.joda.time.DateTime;

public class InvoiceFilter {
    private Collection<String> ownerIds;
    private String yearOfInvoice;
    private Boolean archived;
    private DateTime from;

    public Collection<String> getOwnerIds() { return ownerIds; }
    public void setOwnerIds(Collection<String> ownerIds) { this.ownerIds = ownerIds; }

    public String getYearOfInvoice() { return yearOfInvoice; }
    public void setYearOfInvoice(String yearOfInvoice) { this.yearOfInvoice = yearOfInvoice; }

    public Boolean getArchived() { return archived; }
    public void setArchived(Boolean archived) { this.archived = archived; }

    public DateTime getFrom() { return from; }
    public void setFrom(DateTime from) { this.from = from; }
}
