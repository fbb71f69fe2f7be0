/*
 * Pairs the appointment being changed with its original, the set of change types and three flags.
 * Callers set all of these; the class computes none of them from the two appointments.
 */
package com.jalmenex.life.client.data.appointment;

import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import java.util.Set;

/** An appointment being adjusted, its original and what changed. */
public class AdjustedAppointmentWrapper {
    private Appointment toAdjustAppointment;
    /**
     * Appointment.equals compares only ids. This original and the appointment to adjust are
     * therefore equal whenever they share an id, even if their dates, times or locations differ.
     * Spotting a change needs a field-by-field comparison or the flags below.
     */
    private Appointment originalAppointment;
    private Set<AppointmentChangeType> changeTypes;
    /**
     * The three flags are primitive booleans, so each reads false until set and can never be null.
     */
    private boolean dateOrTimeHasChanged;
    private boolean locationHasChanged;
    private boolean hasQuestionnaires;

    public Appointment getToAdjustAppointment() {
        return toAdjustAppointment;
    }

    public void setToAdjustAppointment(Appointment toAdjustAppointment) {
        this.toAdjustAppointment = toAdjustAppointment;
    }

    public Appointment getOriginalAppointment() {
        return originalAppointment;
    }

    public void setOriginalAppointment(Appointment originalAppointment) {
        this.originalAppointment = originalAppointment;
    }

    public Set<AppointmentChangeType> getChangeTypes() {
        return changeTypes;
    }

    public void setChangeTypes(Set<AppointmentChangeType> changeTypes) {
        this.changeTypes = changeTypes;
    }

    public boolean getDateOrTimeHasChanged() {
        return dateOrTimeHasChanged;
    }

    public void setDateOrTimeHasChanged(boolean dateOrTimeHasChanged) {
        this.dateOrTimeHasChanged = dateOrTimeHasChanged;
    }

    public boolean getLocationHasChanged() {
        return locationHasChanged;
    }

    public void setLocationHasChanged(boolean locationHasChanged) {
        this.locationHasChanged = locationHasChanged;
    }

    public boolean getHasQuestionnaires() {
        return hasQuestionnaires;
    }

    public void setHasQuestionnaires(boolean hasQuestionnaires) {
        this.hasQuestionnaires = hasQuestionnaires;
    }

}
