/*
 * Carries one appointment as a bean: ids, status and scheduling values as plain fields, plus a
 * group of fields marked @Encrypted and an encryptionKey that is itself unmarked. Beyond the
 * accessors it adds dateTime(), which hands date, time and timeOffset to
 * AppointmentDateTimeFactory. It also adds id-based equals and hashCode, so two instances for the
 * same stored appointment compare equal. Those two methods decide how appointments behave in sets
 * and maps, so set the id before putting an instance into one and do not change it while it is
 * there.
 */
package com.jalmenex.life.client.data.appointment;

import com.jalmenex.life.appointment.AppointmentDateTimeFactory;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.appointment.dto.OnboardingAppointmentStatus;
import com.jalmenex.life.appointment.dto.RecurrencyType;
import com.jalmenex.life.client.data.AdHocEncryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.teleconsultation.dto.ElViAccessCode;
import java.util.Collection;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/** A decrypted appointment. Properties marked @Encrypted travel in the payload (as LegacyAppointment); the others are plain properties of the appointment DTO. */
public class Appointment implements AdHocEncryptable {
    /**
     * The id is the only value equals and hashCode read. Every other field, exId included, plays
     * no part in equality.
     */
    private String id;
    private String exId;
    private String institutionId;
    private String ownerId;
    private String createdBy;
    private String originLanguage;
    private String appId;
    private AppointmentStatus status;
    private OnboardingAppointmentStatus onboardingStatus;
    private LocalDate date;
    /**
     * A boxed Integer, so it may be null. It is passed to AppointmentDateTimeFactory.create as it
     * stands, with no default of 0 put in here.
     */
    private Integer timeOffset;
    /**
     * Also a boxed Integer that may be null. No method here reads it, so dateTime() carries no end
     * or length.
     */
    private Integer timeDuration;
    private String calendarExId;
    private String chainGroupId;
    private String chainLinkId;
    private String brokerId;
    private String brokersPatientId;
    /**
     * The Boolean flags in this block are boxed, so each can be null as well as true or false.
     * Unboxing an unset flag throws a NullPointerException.
     */
    private Boolean videoAppointment;
    private Boolean disableNotifications;
    private Boolean patientAgreeDataSharing;
    private Boolean consentToBeContacted;
    private ElViAccessCode elViAccessCode;
    @Encrypted
    private String proposalExId;
    @Encrypted
    private String institutionNote;
    @Encrypted
    private String note;
    @Encrypted
    private String internalNote;
    @Encrypted
    private Patient patient;
    @Encrypted
    private String patientExId;
    @Encrypted
    private String physician;
    @Encrypted
    private String physicianId;
    @Encrypted
    private String physicianExId;
    @Encrypted
    private String typeId;
    @Encrypted
    private String type;
    @Encrypted
    private String typeExId;
    /**
     * A Joda LocalTime is a time of day with no date and no zone. It becomes a point in time only
     * through dateTime().
     */
    @Encrypted
    private LocalTime time;
    @Encrypted
    private String additionalInfo;
    /**
     * Uses the same Reminder type as AdjustAppointmentChainRequest.reminders. The setter keeps the
     * collection reference it is given.
     */
    @Encrypted
    private Collection<Reminder> reminders;
    @Encrypted
    private Patient thirdPerson;
    @Encrypted
    private String location;
    @Encrypted
    private String locationExId;
    @Encrypted
    private Collection<String> mdoIds;
    @Encrypted
    private String adHocSecret;
    /**
     * The getter and setter pass the same byte array object, so writing into the returned array
     * changes the token held here.
     */
    @Encrypted
    private byte[] adHocToken;
    @Encrypted
    private String chainExId;
    @Encrypted
    private String storedChainLinkId;
    @Encrypted
    private RecurrencyType recurrencyType;
    /**
     * A boxed Boolean inside the encrypted group, so null, true and false are three distinct
     * values.
     */
    @Encrypted
    private Boolean pooled;
    @Encrypted
    private String locumDoctorName;
    @Encrypted
    private String confirmationNote;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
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

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public String getBrokersPatientId() {
        return brokersPatientId;
    }

    public void setBrokersPatientId(String brokersPatientId) {
        this.brokersPatientId = brokersPatientId;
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

    public String getProposalExId() {
        return proposalExId;
    }

    public void setProposalExId(String proposalExId) {
        this.proposalExId = proposalExId;
    }

    public String getInstitutionNote() {
        return institutionNote;
    }

    public void setInstitutionNote(String institutionNote) {
        this.institutionNote = institutionNote;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getInternalNote() {
        return internalNote;
    }

    public void setInternalNote(String internalNote) {
        this.internalNote = internalNote;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public String getPatientExId() {
        return patientExId;
    }

    public void setPatientExId(String patientExId) {
        this.patientExId = patientExId;
    }

    public String getPhysician() {
        return physician;
    }

    public void setPhysician(String physician) {
        this.physician = physician;
    }

    public String getPhysicianId() {
        return physicianId;
    }

    public void setPhysicianId(String physicianId) {
        this.physicianId = physicianId;
    }

    public String getPhysicianExId() {
        return physicianExId;
    }

    public void setPhysicianExId(String physicianExId) {
        this.physicianExId = physicianExId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeExId() {
        return typeExId;
    }

    public void setTypeExId(String typeExId) {
        this.typeExId = typeExId;
    }

    public LocalTime getTime() {
        return time;
    }

    public void setTime(LocalTime time) {
        this.time = time;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public Collection<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(Collection<Reminder> reminders) {
        this.reminders = reminders;
    }

    public Patient getThirdPerson() {
        return thirdPerson;
    }

    public void setThirdPerson(Patient thirdPerson) {
        this.thirdPerson = thirdPerson;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationExId() {
        return locationExId;
    }

    public void setLocationExId(String locationExId) {
        this.locationExId = locationExId;
    }

    public Collection<String> getMdoIds() {
        return mdoIds;
    }

    public void setMdoIds(Collection<String> mdoIds) {
        this.mdoIds = mdoIds;
    }

    public String getAdHocSecret() {
        return adHocSecret;
    }

    public void setAdHocSecret(String adHocSecret) {
        this.adHocSecret = adHocSecret;
    }

    public byte[] getAdHocToken() {
        return adHocToken;
    }

    public void setAdHocToken(byte[] adHocToken) {
        this.adHocToken = adHocToken;
    }

    public String getChainExId() {
        return chainExId;
    }

    public void setChainExId(String chainExId) {
        this.chainExId = chainExId;
    }

    public String getStoredChainLinkId() {
        return storedChainLinkId;
    }

    public void setStoredChainLinkId(String storedChainLinkId) {
        this.storedChainLinkId = storedChainLinkId;
    }

    public RecurrencyType getRecurrencyType() {
        return recurrencyType;
    }

    public void setRecurrencyType(RecurrencyType recurrencyType) {
        this.recurrencyType = recurrencyType;
    }

    public Boolean getPooled() {
        return pooled;
    }

    public void setPooled(Boolean pooled) {
        this.pooled = pooled;
    }

    public String getLocumDoctorName() {
        return locumDoctorName;
    }

    public void setLocumDoctorName(String locumDoctorName) {
        this.locumDoctorName = locumDoctorName;
    }

    public String getConfirmationNote() {
        return confirmationNote;
    }

    public void setConfirmationNote(String confirmationNote) {
        this.confirmationNote = confirmationNote;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /** Date plus time (or, without a time, the offset in minutes after midnight); null without a date. */
    public DateTime dateTime() {
        // Checks date first, so the factory is never called with a null date. time and timeOffset
        // are passed even when null, and whatever the factory returns is returned unchanged.
        return date == null ? null : AppointmentDateTimeFactory.create(date, time, timeOffset);
    }

    /** Appointments with the same id are equal (a re-decrypted copy equals its original); without an id only the same instance. */
    @Override
    public boolean equals(Object o) {
        // The same instance is equal at once. This keeps an id-less appointment equal to itself,
        // since the id check below would otherwise return false for it.
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals an Appointment. A
        // null own id returns false, even against another instance whose id is also null.
        if (o == null || getClass() != o.getClass() || id == null) return false;
        // Two instances with id "a1" but different notes or dates are equal here. Instances with
        // ids "a1" and "a2" are not, whatever else they share.
        return id.equals(((Appointment) o).id);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: it returns the id's hash when the id is set and the identity hash
        // otherwise, so equal appointments share a hash. Setting or changing the id of an instance
        // already in a HashSet or HashMap changes its hash, and the collection no longer finds it.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
