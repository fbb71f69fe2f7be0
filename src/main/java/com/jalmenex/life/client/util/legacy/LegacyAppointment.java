/*
 * Mutable bean carrying an appointment in one flat structure. It holds free-text notes, a
 * LegacyPatient for the patient and another for a third person, and physician, type and location
 * identifiers. It also holds a time of day, reminders, linked record ids, ad-hoc access values,
 * and chain and recurrence data. Accessors store and return values as they are, with no checks, so
 * a reader must expect most fields to be null.
 */
package com.jalmenex.life.client.util.legacy;

import com.jalmenex.life.appointment.dto.RecurrencyType;
import com.jalmenex.life.client.data.appointment.Reminder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.joda.time.LocalTime;

/** The older JSON form of an appointment payload, still read and written. Its "reminders" is always an object, which marks the format. */
public class LegacyAppointment {
    /**
     * Several identifiers come in pairs, a plain field and one with an ExId suffix, as for
     * physician and type. Each is kept in its own field, and nothing here keeps a pair consistent.
     */
    private String proposalExId;
    /**
     * institutionNote, note and internalNote are three independent strings; no accessor links or
     * merges them.
     */
    private String institutionNote;
    private String note;
    private String internalNote;
    /**
     * The patient appears both as a nested LegacyPatient and as the separate patientExId string,
     * and either can be set without the other.
     */
    private LegacyPatient patient;
    private String patientExId;
    private String physician;
    private String physicianId;
    private String physicianExId;
    private String typeId;
    private String type;
    private String typeExId;
    /**
     * Joda LocalTime holds only a time of day, with no date or time zone, and this class has no
     * date field of its own.
     */
    private LocalTime time;
    private String additionalInfo;
    /**
     * Starts as an empty HashMap, so a new instance never returns null here. The values are typed
     * Object and can hold any kind of value. setReminders accepts null, however, and after that
     * getReminders returns null.
     */
    private Map<String,Object> reminders = new HashMap<>();
    /**
     * Typed Reminder entries, kept apart from the untyped reminders map. Unlike that map, this
     * field starts as null rather than empty.
     */
    private Collection<Reminder> extendedReminders;
    /**
     * Reuses the LegacyPatient shape for the thirdPerson entry, independently of patient.
     */
    private LegacyPatient thirdPerson;
    private String location;
    private String locationExId;
    /**
     * Only id strings are held here, not the records they point to.
     */
    private Collection<String> mdoIds;
    /**
     * adHocSecret is a string while adHocToken is raw bytes. The token array is stored and
     * returned by reference, so changes made after setting it show through the getter.
     */
    private String adHocSecret;
    private byte[] adHocToken;
    /**
     * The chain identifiers and the recurrence type are separate nullable fields; nothing here
     * checks that they agree.
     */
    private String chainExId;
    private String storedChainLinkId;
    private RecurrencyType recurrencyType;
    /**
     * A wrapper Boolean, so pooled has three states: null when unset, true or false.
     */
    private Boolean pooled;
    /**
     * Plain free-text fields, null until set.
     */
    private String locumDoctorName;
    private String confirmationNote;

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

    public LegacyPatient getPatient() {
        return patient;
    }

    public void setPatient(LegacyPatient patient) {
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

    public Map<String,Object> getReminders() {
        return reminders;
    }

    public void setReminders(Map<String,Object> reminders) {
        this.reminders = reminders;
    }

    public Collection<Reminder> getExtendedReminders() {
        return extendedReminders;
    }

    public void setExtendedReminders(Collection<Reminder> extendedReminders) {
        this.extendedReminders = extendedReminders;
    }

    public LegacyPatient getThirdPerson() {
        return thirdPerson;
    }

    public void setThirdPerson(LegacyPatient thirdPerson) {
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

}
