/*
 * Carries a patient's appointment wish. Routing, state and timestamps are plain fields; the
 * patient's details, reason, preferred timeslots and physician note are @Encrypted fields, next to
 * an unmarked encryptionKey. It implements Encryptable, whereas Appointment implements
 * AdHocEncryptable. Unlike Appointment it keeps Object's equals and hashCode, so two instances are
 * equal only when they are the same object, even if their ids match.
 */
package com.jalmenex.life.client.data.appointment;

import com.jalmenex.life.appointment.dto.AppointmentWishState;
import com.jalmenex.life.appointment.dto.TargetType;
import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.mdm.core.Daytime;
import com.jalmenex.life.mdm.core.Weekday;
import com.jalmenex.life.shared.cdm.Patient;
import java.util.Map;
import org.joda.time.DateTime;

/** A patient's wish for an appointment, addressed to an institution. */
public class AppointmentWish implements Encryptable {
    /**
     * Not used for equality, so a set of wishes can hold two objects with the same id.
     */
    private String id;
    private String institutionId;
    /**
     * A second institution id, held apart from institutionId. The two are set separately, and
     * nothing here requires them to agree.
     */
    private String requestedInstitutionId;
    private String physicianId;
    private AppointmentWishState state;
    private TargetType targetType;
    /**
     * createdOn and modifiedOn are Joda DateTime values, points in time with a zone, unlike the
     * LocalDate and LocalTime of Appointment. This class neither fills them in nor updates them.
     */
    private DateTime createdOn;
    private DateTime modifiedOn;
    private String originLanguage;
    private String appId;
    @Encrypted
    private Patient patient;
    @Encrypted
    private Patient thirdPerson;
    @Encrypted
    private String phoneNumber;
    /**
     * A boxed Boolean, so a wish may leave it null; null, true and false are three distinct
     * values.
     */
    @Encrypted
    private Boolean newPatient;
    @Encrypted
    private String appointmentWishReason;
    /**
     * A nested map from Weekday to a map from Daytime to a flag. A day missing from the outer map,
     * a daytime missing from an inner map, and an entry set to false are three separate cases. An
     * inner value may also be null, since it is boxed.
     */
    @Encrypted
    private Map<Weekday,Map<Daytime,Boolean>> preferredTimeslots;
    @Encrypted
    private String physicianNote;
    private byte[] encryptionKey;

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

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Patient getThirdPerson() {
        return thirdPerson;
    }

    public void setThirdPerson(Patient thirdPerson) {
        this.thirdPerson = thirdPerson;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Boolean getNewPatient() {
        return newPatient;
    }

    public void setNewPatient(Boolean newPatient) {
        this.newPatient = newPatient;
    }

    public String getAppointmentWishReason() {
        return appointmentWishReason;
    }

    public void setAppointmentWishReason(String appointmentWishReason) {
        this.appointmentWishReason = appointmentWishReason;
    }

    public Map<Weekday,Map<Daytime,Boolean>> getPreferredTimeslots() {
        return preferredTimeslots;
    }

    public void setPreferredTimeslots(Map<Weekday,Map<Daytime,Boolean>> preferredTimeslots) {
        this.preferredTimeslots = preferredTimeslots;
    }

    public String getPhysicianNote() {
        return physicianNote;
    }

    public void setPhysicianNote(String physicianNote) {
        this.physicianNote = physicianNote;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
