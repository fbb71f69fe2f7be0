// Stand-in for the platform's API: security DTO ProUserInstitutionData.
package com.jalmenex.life.security.dto;

import java.util.Collection;

public class ProUserInstitutionData {
    private String id;
    private String institutionId;
    private ProUserInstitutionStatus status;
    private byte[] remoteSoftwareKey;
    private String remoteSoftwareKeyFormat;
    private Collection<ProUserRole> roles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public ProUserInstitutionStatus getStatus() {
        return status;
    }

    public void setStatus(ProUserInstitutionStatus status) {
        this.status = status;
    }

    public byte[] getRemoteSoftwareKey() {
        return remoteSoftwareKey;
    }

    public void setRemoteSoftwareKey(byte[] remoteSoftwareKey) {
        this.remoteSoftwareKey = remoteSoftwareKey;
    }

    public String getRemoteSoftwareKeyFormat() {
        return remoteSoftwareKeyFormat;
    }

    public void setRemoteSoftwareKeyFormat(String remoteSoftwareKeyFormat) {
        this.remoteSoftwareKeyFormat = remoteSoftwareKeyFormat;
    }

    public Collection<ProUserRole> getRoles() {
        return roles;
    }

    public void setRoles(Collection<ProUserRole> roles) {
        this.roles = roles;
    }
}
