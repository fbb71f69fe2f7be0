// Stand-in for the platform's API: medical data object "core.contact".
package com.jalmenex.life.mdm.core;

import org.joda.time.DateTime;

public class Contact {
    private DateTime date;
    private String name;
    private String refParticipant;
    private String referenceId;
    private ReferenceType referenceType;
    private Address address;
    private String phonePrivate;
    private String phoneBusiness;
    private String phoneMobile;
    private String fax;
    private String email;

    public DateTime getDate() { return date; }
    public void setDate(DateTime date) { this.date = date; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRefParticipant() { return refParticipant; }
    public void setRefParticipant(String refParticipant) { this.refParticipant = refParticipant; }
    public String getReferenceId() { return referenceId; }
    public void setReferenceId(String referenceId) { this.referenceId = referenceId; }
    public ReferenceType getReferenceType() { return referenceType; }
    public void setReferenceType(ReferenceType referenceType) { this.referenceType = referenceType; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public String getPhonePrivate() { return phonePrivate; }
    public void setPhonePrivate(String phonePrivate) { this.phonePrivate = phonePrivate; }
    public String getPhoneBusiness() { return phoneBusiness; }
    public void setPhoneBusiness(String phoneBusiness) { this.phoneBusiness = phoneBusiness; }
    public String getPhoneMobile() { return phoneMobile; }
    public void setPhoneMobile(String phoneMobile) { this.phoneMobile = phoneMobile; }
    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public enum ReferenceType {
        PRACTICE, PHARMACY
    }
}
