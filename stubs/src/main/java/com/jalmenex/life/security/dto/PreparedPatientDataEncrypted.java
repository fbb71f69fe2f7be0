// Stand-in for the platform's API: security DTO PreparedPatientDataEncrypted.
package com.jalmenex.life.security.dto;

import com.jalmenex.life.shared.cdm.Person;

public class PreparedPatientDataEncrypted {
    private String cgmUid;
    private String cgmNumber;
    private Person patient;
    private byte[] contextStateEncrypted;

    public byte[] getContextStateEncrypted() {
        return contextStateEncrypted;
    }

    public void setContextStateEncrypted(byte[] contextStateEncrypted) {
        this.contextStateEncrypted = contextStateEncrypted;
    }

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

    public Person getPatient() {
        return patient;
    }

    public void setPatient(Person patient) {
        this.patient = patient;
    }
}
