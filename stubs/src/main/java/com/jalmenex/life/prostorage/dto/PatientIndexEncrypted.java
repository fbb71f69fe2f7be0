// Stand-in for the platform's API: prostorage DTO PatientIndexEncrypted.
package com.jalmenex.life.prostorage.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;
import org.joda.time.DateTime;

public class PatientIndexEncrypted extends AbstractEncrypted {
    private String institutionId;
    private DateTime modifiedOn;
    private DateTime deletedOn;

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public DateTime getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(DateTime modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public DateTime getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(DateTime deletedOn) {
        this.deletedOn = deletedOn;
    }
}
