/*
 * Bundles a uid, a number and a Person for a health care professional account. Every field starts
 * null and is filled only through its setter.
 */
package com.jalmenex.life.client.data.account;

import com.jalmenex.life.shared.cdm.Person;

/** Data prepared for a health care professional's account. */
public class PreparedHcpData {
    private String cgmUid;
    private String cgmNumber;
    /**
     * Uses the shared Person type, the same type PreparedPatientData uses for its patient.
     */
    private Person personalData;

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

    public Person getPersonalData() {
        return personalData;
    }

    public void setPersonalData(Person personalData) {
        this.personalData = personalData;
    }

}
