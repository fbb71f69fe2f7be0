/*
 * Carries optional criteria for looking up patients as a plain bean. The class only stores the
 * values, so the rule that at least one field be set is left to the code that builds or reads the
 * filter.
 */
package com.jalmenex.life.client.data;

import java.util.Collection;
import org.joda.time.LocalDate;

/** Filter for a practice's patients; at least one field must be set. */
public class PatientFilter {
    /**
     * A Joda LocalDate, so it holds a day with no time of day and no zone.
     */
    private LocalDate dateOfBirth;
    private String familyName;
    private String firstName;
    private String insuredPersonNumber;
    /**
     * The setters for both collections keep the reference they are given, so later changes to the
     * caller's collection show through the getters.
     */
    private Collection<String> cgmIds;
    private Collection<String> familyNameStartsWith;

    public LocalDate getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(LocalDate dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getInsuredPersonNumber() {
        return insuredPersonNumber;
    }

    public void setInsuredPersonNumber(String insuredPersonNumber) {
        this.insuredPersonNumber = insuredPersonNumber;
    }

    public Collection<String> getCgmIds() {
        return cgmIds;
    }

    public void setCgmIds(Collection<String> cgmIds) {
        this.cgmIds = cgmIds;
    }

    public Collection<String> getFamilyNameStartsWith() {
        return familyNameStartsWith;
    }

    public void setFamilyNameStartsWith(Collection<String> familyNameStartsWith) {
        this.familyNameStartsWith = familyNameStartsWith;
    }

}
