// Stand-in for the platform's API: encrypted recall DTO.
package com.jalmenex.life.recall.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;

public class RecallEncrypted extends AbstractEncrypted {
    private String institutionId;

    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
}
