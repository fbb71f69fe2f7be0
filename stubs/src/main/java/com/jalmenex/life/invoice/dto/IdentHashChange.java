// Stand-in for the platform's API: one ident hash change.
package com.jalmenex.life.invoice.dto;

public class IdentHashChange {
    private String identHash;
    private IdentHashChangeType changeType;

    public String getIdentHash() { return identHash; }
    public void setIdentHash(String identHash) { this.identHash = identHash; }

    public IdentHashChangeType getChangeType() { return changeType; }
    public void setChangeType(IdentHashChangeType changeType) { this.changeType = changeType; }
}
