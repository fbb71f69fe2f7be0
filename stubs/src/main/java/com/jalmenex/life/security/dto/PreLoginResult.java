// Stand-in for the platform's API: security DTO PreLoginResult.
package com.jalmenex.life.security.dto;

import java.util.Collection;

public class PreLoginResult {
    private String id;
    private byte[] keyDerivation;
    private Collection<ProUserInstitutionData> proUserInstitutionData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getKeyDerivation() {
        return keyDerivation;
    }

    public void setKeyDerivation(byte[] keyDerivation) {
        this.keyDerivation = keyDerivation;
    }

    public Collection<ProUserInstitutionData> getProUserInstitutionData() {
        return proUserInstitutionData;
    }

    public void setProUserInstitutionData(Collection<ProUserInstitutionData> proUserInstitutionData) {
        this.proUserInstitutionData = proUserInstitutionData;
    }
}
