/*
 * Bundles the same uid and number fields as PreparedHcpData with a superPin, the patient as a
 * Person, and a ContextState. All are plain nullable fields with no checks between them.
 */
package com.jalmenex.life.client.data.account;

import com.jalmenex.life.shared.cdm.Person;

/** Data prepared for a patient account that the patient completes. */
public class PreparedPatientData {
    private String cgmUid;
    private String cgmNumber;
    private String superPin;
    private Person patient;
    /**
     * Holds a ContextState object rather than its string. The state string is reached through
     * getContextState().getState() and is null when either part is unset.
     */
    private ContextState contextState;

    public String getCgmUid() {
        return cgmUid;
    }

    public void setCgmUid(String cgmUid) {
        this.cgmUid = cgmUid;
    }

    public String getCgmNumber() {
        return cgmNumber;
    }

    public void setCgmNumber(String cgmNumber) {
        this.cgmNumber = cgmNumber;
    }

    public String getSuperPin() {
        return superPin;
    }

    public void setSuperPin(String superPin) {
        this.superPin = superPin;
    }

    public Person getPatient() {
        return patient;
    }

    public void setPatient(Person patient) {
        this.patient = patient;
    }

    public ContextState getContextState() {
        return contextState;
    }

    public void setContextState(ContextState contextState) {
        this.contextState = contextState;
    }

}
