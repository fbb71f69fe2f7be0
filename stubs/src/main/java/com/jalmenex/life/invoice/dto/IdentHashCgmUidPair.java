// Stand-in for the platform's API: ident hash of a participant.
package com.jalmenex.life.invoice.dto;

public class IdentHashCgmUidPair {
    private String identHash;
    private String cgmUid;

    public String getIdentHash() { return identHash; }
    public void setIdentHash(String identHash) { this.identHash = identHash; }

    public String getCgmUid() { return cgmUid; }
    public void setCgmUid(String cgmUid) { this.cgmUid = cgmUid; }
}
