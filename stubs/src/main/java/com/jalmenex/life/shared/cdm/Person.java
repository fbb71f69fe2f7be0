// Stand-in for the platform's API: shared data model personal data.
package com.jalmenex.life.shared.cdm;

import com.jalmenex.life.catalogs.dto.Gender;
import java.util.Collection;
import org.joda.time.LocalDate;

public class Person {
    private String salutation;
    private String title;
    private String givenName;
    private String middleName;
    private String familyName;
    private LocalDate dateOfBirth;
    private Gender gender;
    private Address address;
    private Collection<Telecom> telecoms;

    public String getSalutation() { return salutation; }
    public void setSalutation(String salutation) { this.salutation = salutation; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getGivenName() { return givenName; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }
    public String getFamilyName() { return familyName; }
    public void setFamilyName(String familyName) { this.familyName = familyName; }
    public LocalDate getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(LocalDate dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public Gender getGender() { return gender; }
    public void setGender(Gender gender) { this.gender = gender; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public Collection<Telecom> getTelecoms() { return telecoms; }
    public void setTelecoms(Collection<Telecom> telecoms) { this.telecoms = telecoms; }
}
