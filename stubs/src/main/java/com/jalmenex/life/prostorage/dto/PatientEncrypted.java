// Stand-in for the platform's API: prostorage DTO PatientEncrypted.
package com.jalmenex.life.prostorage.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;
import org.joda.time.DateTime;

public class PatientEncrypted extends AbstractEncrypted {
    private String institutionId;
    private String exId;
    private String cgmId;
    private DateTime modifiedOn;
    private String modifiedByAppId;
    private DateTime deletedOn;
    private Integer objVersion;
    private PatientIndexEncrypted patientIndex;

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getExId() {
        return exId;
    }

    public void setExId(String exId) {
        this.exId = exId;
    }

    public String getCgmId() {
        return cgmId;
    }

    public void setCgmId(String cgmId) {
        this.cgmId = cgmId;
    }

    public DateTime getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(DateTime modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public String getModifiedByAppId() {
        return modifiedByAppId;
    }

    public void setModifiedByAppId(String modifiedByAppId) {
        this.modifiedByAppId = modifiedByAppId;
    }

    public DateTime getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(DateTime deletedOn) {
        this.deletedOn = deletedOn;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    public PatientIndexEncrypted getPatientIndex() {
        return patientIndex;
    }

    public void setPatientIndex(PatientIndexEncrypted patientIndex) {
        this.patientIndex = patientIndex;
    }
}
