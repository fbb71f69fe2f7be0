// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.common.dto.AbstractAdHocEncrypted;
import com.jalmenex.life.teleconsultation.dto.ElViAccessCode;
import org.joda.time.LocalDate;

public class AppointmentEncrypted extends AbstractAdHocEncrypted {
    private String exId;
    private String institutionId;
    private String createdBy;
    private String originLanguage;
    private String appId;
    private AppointmentStatus status;
    private OnboardingAppointmentStatus onboardingStatus;
    private LocalDate date;
    private Integer timeOffset;
    private Integer timeDuration;
    private String calendarExId;
    private String chainGroupId;
    private String chainLinkId;
    private RecurrencyType recurrencyType;
    private String brokerId;
    private byte[] brokersPatientIdEncrypted;
    private byte[] ownerIdEncrypted;
    private byte[] patientExIdHashEncrypted;
    private Boolean videoAppointment;
    private Boolean disableNotifications;
    private Boolean patientAgreeDataSharing;
    private Boolean consentToBeContacted;
    private ElViAccessCode elViAccessCode;

    public AppointmentEncrypted() {
    }

    public String getExId() {
        return exId;
    }

    public void setExId(String exId) {
        this.exId = exId;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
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

    public AppointmentStatus getStatus() {
        return status;
    }

    public void setStatus(AppointmentStatus status) {
        this.status = status;
    }

    public OnboardingAppointmentStatus getOnboardingStatus() {
        return onboardingStatus;
    }

    public void setOnboardingStatus(OnboardingAppointmentStatus onboardingStatus) {
        this.onboardingStatus = onboardingStatus;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Integer getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(Integer timeOffset) {
        this.timeOffset = timeOffset;
    }

    public Integer getTimeDuration() {
        return timeDuration;
    }

    public void setTimeDuration(Integer timeDuration) {
        this.timeDuration = timeDuration;
    }

    public String getCalendarExId() {
        return calendarExId;
    }

    public void setCalendarExId(String calendarExId) {
        this.calendarExId = calendarExId;
    }

    public String getChainGroupId() {
        return chainGroupId;
    }

    public void setChainGroupId(String chainGroupId) {
        this.chainGroupId = chainGroupId;
    }

    public String getChainLinkId() {
        return chainLinkId;
    }

    public void setChainLinkId(String chainLinkId) {
        this.chainLinkId = chainLinkId;
    }

    public RecurrencyType getRecurrencyType() {
        return recurrencyType;
    }

    public void setRecurrencyType(RecurrencyType recurrencyType) {
        this.recurrencyType = recurrencyType;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public byte[] getBrokersPatientIdEncrypted() {
        return brokersPatientIdEncrypted;
    }

    public void setBrokersPatientIdEncrypted(byte[] brokersPatientIdEncrypted) {
        this.brokersPatientIdEncrypted = brokersPatientIdEncrypted;
    }

    public byte[] getOwnerIdEncrypted() {
        return ownerIdEncrypted;
    }

    public void setOwnerIdEncrypted(byte[] ownerIdEncrypted) {
        this.ownerIdEncrypted = ownerIdEncrypted;
    }

    public byte[] getPatientExIdHashEncrypted() {
        return patientExIdHashEncrypted;
    }

    public void setPatientExIdHashEncrypted(byte[] patientExIdHashEncrypted) {
        this.patientExIdHashEncrypted = patientExIdHashEncrypted;
    }

    public Boolean getVideoAppointment() {
        return videoAppointment;
    }

    public void setVideoAppointment(Boolean videoAppointment) {
        this.videoAppointment = videoAppointment;
    }

    public Boolean getDisableNotifications() {
        return disableNotifications;
    }

    public void setDisableNotifications(Boolean disableNotifications) {
        this.disableNotifications = disableNotifications;
    }

    public Boolean getPatientAgreeDataSharing() {
        return patientAgreeDataSharing;
    }

    public void setPatientAgreeDataSharing(Boolean patientAgreeDataSharing) {
        this.patientAgreeDataSharing = patientAgreeDataSharing;
    }

    public Boolean getConsentToBeContacted() {
        return consentToBeContacted;
    }

    public void setConsentToBeContacted(Boolean consentToBeContacted) {
        this.consentToBeContacted = consentToBeContacted;
    }

    public ElViAccessCode getElViAccessCode() {
        return elViAccessCode;
    }

    public void setElViAccessCode(ElViAccessCode elViAccessCode) {
        this.elViAccessCode = elViAccessCode;
    }
}
