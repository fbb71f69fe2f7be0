/*
 * Gathers what is sent to adjust a chain of appointments: the institution's config, the chained
 * proposals, and patient, note, reminder and flag values. Several of these share their names and
 * types with fields of Appointment. It is a plain bean, and no field is checked or defaulted here.
 */
package com.jalmenex.life.client.data.appointment;

import com.jalmenex.life.appointment.dto.ChainedAppointmentProposal;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.shared.cdm.Patient;
import java.util.Collection;
import java.util.Map;

/** A request to adjust a chain of appointments. */
public class AdjustAppointmentChainRequest {
    private InstitutionConfig institutionConfig;
    /**
     * Collection promises no order of its own. Proposals come back in whatever order the
     * implementation passed to the setter keeps.
     */
    private Collection<ChainedAppointmentProposal> chainedAppointmentProposals;
    private Patient brokedPatient;
    private String brokersPatientId;
    /**
     * A boxed Boolean, so null is a third state next to true and false, the same as
     * Appointment.patientAgreeDataSharing.
     */
    private Boolean patientAgreeDataSharing;
    private Patient thirdPerson;
    private String note;
    private Collection<Reminder> reminders;
    /**
     * Keys are free strings and values are boxed, so a key may map to true, false or null. For any
     * reader, a key missing from the map and a key mapped to false are distinct cases.
     */
    private Map<String,Boolean> flags;

    public InstitutionConfig getInstitutionConfig() {
        return institutionConfig;
    }

    public void setInstitutionConfig(InstitutionConfig institutionConfig) {
        this.institutionConfig = institutionConfig;
    }

    public Collection<ChainedAppointmentProposal> getChainedAppointmentProposals() {
        return chainedAppointmentProposals;
    }

    public void setChainedAppointmentProposals(Collection<ChainedAppointmentProposal> chainedAppointmentProposals) {
        this.chainedAppointmentProposals = chainedAppointmentProposals;
    }

    public Patient getBrokedPatient() {
        return brokedPatient;
    }

    public void setBrokedPatient(Patient brokedPatient) {
        this.brokedPatient = brokedPatient;
    }

    public String getBrokersPatientId() {
        return brokersPatientId;
    }

    public void setBrokersPatientId(String brokersPatientId) {
        this.brokersPatientId = brokersPatientId;
    }

    public Boolean getPatientAgreeDataSharing() {
        return patientAgreeDataSharing;
    }

    public void setPatientAgreeDataSharing(Boolean patientAgreeDataSharing) {
        this.patientAgreeDataSharing = patientAgreeDataSharing;
    }

    public Patient getThirdPerson() {
        return thirdPerson;
    }

    public void setThirdPerson(Patient thirdPerson) {
        this.thirdPerson = thirdPerson;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Collection<Reminder> getReminders() {
        return reminders;
    }

    public void setReminders(Collection<Reminder> reminders) {
        this.reminders = reminders;
    }

    public Map<String,Boolean> getFlags() {
        return flags;
    }

    public void setFlags(Map<String,Boolean> flags) {
        this.flags = flags;
    }

}
