// Stand-in for the platform's API: receipt of a created invoice.
package com.jalmenex.life.invoice.dto;

import java.util.Collection;
import java.util.List;
import org.joda.time.DateTime;

public class InvoiceCreatedReceipt {
    private String id;
    private Integer objVersion;
    private DateTime createdOn;
    private List<String> statusTransitions;
    private Collection<AccessControlRight> takeRights;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }

    public DateTime getCreatedOn() { return createdOn; }
    public void setCreatedOn(DateTime createdOn) { this.createdOn = createdOn; }

    public List<String> getStatusTransitions() { return statusTransitions; }
    public void setStatusTransitions(List<String> statusTransitions) { this.statusTransitions = statusTransitions; }

    public Collection<AccessControlRight> getTakeRights() { return takeRights; }
    public void setTakeRights(Collection<AccessControlRight> takeRights) { this.takeRights = takeRights; }
}
