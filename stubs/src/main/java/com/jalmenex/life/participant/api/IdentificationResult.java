// Stand-in for the platform's API: participant class IdentificationResult.
package com.jalmenex.life.participant.api;

public class IdentificationResult {
    private String cgmUid;

    public String getCgmUid() { return cgmUid; }
    public void setCgmUid(String cgmUid) { this.cgmUid = cgmUid; }
}
