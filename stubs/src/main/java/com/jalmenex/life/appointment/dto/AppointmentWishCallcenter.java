// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import com.jalmenex.life.common.dto.Weekday;
import com.jalmenex.life.shared.cdm.Patient;
import java.util.Map;
import java.util.Set;
import org.joda.time.DateTime;

public class AppointmentWishCallcenter {
    private String institutionId;
    private String practiceId;
    private AppointmentWishState state;
    private DateTime createdOn;
    private DateTime modifiedOn;
    private Patient patient;
    private Patient thirdPerson;
    private String phoneNumber;
    private Boolean newPatient;
    private String appointmentWishReason;
    private Map<Weekday, Set<Daytime>> preferredTimeslots;

    public AppointmentWishCallcenter() {
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getPracticeId() {
        return practiceId;
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    public AppointmentWishState getState() {
        return state;
    }

    public void setState(AppointmentWishState state) {
        this.state = state;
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

    public Map<Weekday, Set<Daytime>> getPreferredTimeslots() {
        return preferredTimeslots;
    }

    public void setPreferredTimeslots(Map<Weekday, Set<Daytime>> preferredTimeslots) {
        this.preferredTimeslots = preferredTimeslots;
    }
}
