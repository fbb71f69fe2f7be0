// Stand-in for the platform's API: encrypted prescription request DTO.
package com.jalmenex.life.prescription.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;
import org.joda.time.DateTime;

public class PrescriptionEncrypted extends AbstractEncrypted {
    private PrescriptionStatus status;
    private String institutionId;
    private Integer objVersion;
    private DateTime createdOn;
    private DateTime modifiedOn;

    public PrescriptionStatus getStatus() { return status; }
    public void setStatus(PrescriptionStatus status) { this.status = status; }

    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }

    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }

    public DateTime getCreatedOn() { return createdOn; }
    public void setCreatedOn(DateTime createdOn) { this.createdOn = createdOn; }

    public DateTime getModifiedOn() { return modifiedOn; }
    public void setModifiedOn(DateTime modifiedOn) { this.modifiedOn = modifiedOn; }
}
