// Stand-in for the platform's API: receipt of a stored insured person entry.
package com.jalmenex.life.invoice.dto;

import java.util.Collection;
import org.joda.time.DateTime;

public class EntryCreationReceipt {
    private String id;
    private DateTime createdOn;
    private Collection<AccessControlRight> accessControlRights;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public DateTime getCreatedOn() { return createdOn; }
    public void setCreatedOn(DateTime createdOn) { this.createdOn = createdOn; }

    public Collection<AccessControlRight> getAccessControlRights() { return accessControlRights; }
    public void setAccessControlRights(Collection<AccessControlRight> accessControlRights) { this.accessControlRights = accessControlRights; }
}
