// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.common.dto.AbstractEncrypted;
import org.joda.time.DateTime;

public class AppointmentWishEncrypted extends AbstractEncrypted {
    private String institutionId;
    private String requestedInstitutionId;
    private String physicianId;
    private AppointmentWishState state;
    private TargetType targetType;
    private DateTime createdOn;
    private DateTime modifiedOn;
    private String originLanguage;
    private String appId;

    public AppointmentWishEncrypted() {
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getRequestedInstitutionId() {
        return requestedInstitutionId;
    }

    public void setRequestedInstitutionId(String requestedInstitutionId) {
        this.requestedInstitutionId = requestedInstitutionId;
    }

    public String getPhysicianId() {
        return physicianId;
    }

    public void setPhysicianId(String physicianId) {
        this.physicianId = physicianId;
    }

    public AppointmentWishState getState() {
        return state;
    }

    public void setState(AppointmentWishState state) {
        this.state = state;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public DateTime getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(DateTime modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public String getOriginLanguage() {
        return originLanguage;
    }

    public void setOriginLanguage(String originLanguage) {
        this.originLanguage = originLanguage;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
