// Stand-in for the platform's API: filter for medical view accesses.
package com.jalmenex.life.medicaldata.dto;

import java.util.Collection;

public class MedicalViewAccessFilter {
    private Collection<String> ids;
    private String token;
    private String ownerCgmId;
    private String requestCgmId;

    public Collection<String> getIds() { return ids; }
    public void setIds(Collection<String> ids) { this.ids = ids; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getOwnerCgmId() { return ownerCgmId; }
    public void setOwnerCgmId(String ownerCgmId) { this.ownerCgmId = ownerCgmId; }
    public String getRequestCgmId() { return requestCgmId; }
    public void setRequestCgmId(String requestCgmId) { this.requestCgmId = requestCgmId; }
}
