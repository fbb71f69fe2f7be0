// Stand-in for the platform's API: medical data model author of a document (practice, pharmacy).
package com.jalmenex.life.mdm.core;

import java.util.List;

public class Author {
    private String name;
    private List<Identifier> identifier;
    private Address address;
    private String phonePrivate;
    private String phoneBusiness;
    private String phoneMobile;
    private String fax;
    private String email;
    private String comment;
    private String refParticipant;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Identifier> getIdentifier() { return identifier; }
    public void setIdentifier(List<Identifier> identifier) { this.identifier = identifier; }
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
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getRefParticipant() { return refParticipant; }
    public void setRefParticipant(String refParticipant) { this.refParticipant = refParticipant; }
}
