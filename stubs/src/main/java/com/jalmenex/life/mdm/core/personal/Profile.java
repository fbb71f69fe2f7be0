// Stand-in for the platform's API: medical data object "core.personal.profile" (personal data).
package com.jalmenex.life.mdm.core.personal;

import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.mdm.core.Identifier;
import com.jalmenex.life.mdm.core.Telecom;
import java.util.Collection;
import java.util.List;
import org.joda.time.LocalDate;

public class Profile {
    private String salutation;
    private String title;
    private String givenName;
    private String middleName;
    private String familyName;
    private LocalDate dateOfBirth;
    private String estimatedDateOfBirth;
    private CodedEntry gender;
    private Address address;
    private Collection<Telecom> telecoms;
    private List<Identifier> identifier;
    private InsuranceData insuranceData;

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
    public String getEstimatedDateOfBirth() { return estimatedDateOfBirth; }
    public void setEstimatedDateOfBirth(String estimatedDateOfBirth) { this.estimatedDateOfBirth = estimatedDateOfBirth; }
    public CodedEntry getGender() { return gender; }
    public void setGender(CodedEntry gender) { this.gender = gender; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public Collection<Telecom> getTelecoms() { return telecoms; }
    public void setTelecoms(Collection<Telecom> telecoms) { this.telecoms = telecoms; }
    public List<Identifier> getIdentifier() { return identifier; }
    public void setIdentifier(List<Identifier> identifier) { this.identifier = identifier; }
    public InsuranceData getInsuranceData() { return insuranceData; }
    public void setInsuranceData(InsuranceData insuranceData) { this.insuranceData = insuranceData; }
}
