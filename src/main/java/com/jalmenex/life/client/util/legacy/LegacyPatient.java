/*
 * Mutable bean holding a patient's identity, personal data, contact details, address and insurance
 * details in one flat structure. Its plain accessors store and return values unchanged. It nests
 * LegacyAddress, LegacyGender and LegacyInsuranceStatus, and is itself nested in LegacyAppointment
 * and LegacyPrescription.
 */
package com.jalmenex.life.client.util.legacy;

import org.joda.time.LocalDate;

/** The older JSON form of a patient. */
public class LegacyPatient {
    /**
     * cgUid and cgmLifeKey are two independent identifier strings; nothing here requires either
     * one or links them.
     */
    private String cgUid;
    private String salutation;
    private String title;
    /**
     * The name is split into salutation, title, firstname and surname fields, each null until set.
     * A caller that needs a display name has to assemble it, since no method here does.
     */
    private String firstname;
    private String surname;
    /**
     * Joda LocalDate holds a calendar date with no time or zone, so the birthday does not shift
     * with the reader's time zone.
     */
    private LocalDate birthday;
    /**
     * An enum field, so it can hold only MALE, FEMALE, UNKNOWN or null.
     */
    private LegacyGender gender;
    private LegacyAddress address;
    private LegacyInsuranceStatus insurantStatus;
    /**
     * A primitive boolean, unlike the wrapper Booleans elsewhere, so it cannot be null and reads
     * false until set.
     */
    private boolean privateInsured;
    private String healthInsuranceName;
    /**
     * Phone, email and mobile phone are separate free-text strings with no format checks.
     */
    private String phone;
    private String cgmLifeKey;
    private String email;
    private String mobilePhone;

    public String getCgUid() {
        return cgUid;
    }

    public void setCgUid(String cgUid) {
        this.cgUid = cgUid;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public LocalDate getBirthday() {
        return birthday;
    }

    public void setBirthday(LocalDate birthday) {
        this.birthday = birthday;
    }

    public LegacyGender getGender() {
        return gender;
    }

    public void setGender(LegacyGender gender) {
        this.gender = gender;
    }

    public LegacyAddress getAddress() {
        return address;
    }

    public void setAddress(LegacyAddress address) {
        this.address = address;
    }

    public LegacyInsuranceStatus getInsurantStatus() {
        return insurantStatus;
    }

    public void setInsurantStatus(LegacyInsuranceStatus insurantStatus) {
        this.insurantStatus = insurantStatus;
    }

    public boolean isPrivateInsured() {
        return privateInsured;
    }

    public void setPrivateInsured(boolean privateInsured) {
        this.privateInsured = privateInsured;
    }

    public String getHealthInsuranceName() {
        return healthInsuranceName;
    }

    public void setHealthInsuranceName(String healthInsuranceName) {
        this.healthInsuranceName = healthInsuranceName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCgmLifeKey() {
        return cgmLifeKey;
    }

    public void setCgmLifeKey(String cgmLifeKey) {
        this.cgmLifeKey = cgmLifeKey;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

}
