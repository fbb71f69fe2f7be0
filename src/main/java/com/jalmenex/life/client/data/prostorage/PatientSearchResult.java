/*
 * Holds one patient hit from an index search as a mutable bean: the ranking plus id, cgmId, names,
 * birth date, telecoms and insurance data. It implements no Encryptable, marks nothing @Encrypted
 * and carries no encryptionKey, unlike PatientIndex and Patient.
 */
package com.jalmenex.life.client.data.prostorage;

import com.jalmenex.life.mdm.core.Telecom;
import com.jalmenex.life.mdm.core.personal.InsuranceData;
import java.util.List;
import org.joda.time.LocalDate;

/** A patient found in the index, with its search ranking. */
public class PatientSearchResult {
    /**
     * A primitive int, so an unset ranking reads 0. Nothing here sorts results, and the type does
     * not say whether a higher or a lower ranking comes first.
     */
    private int searchRanking;
    private String id;
    private String cgmId;
    private String firstName;
    private String familyName;
    private LocalDate dateOfBirth;
    private List<Telecom> telecoms;
    /**
     * InsuranceData as in Patient, not the insuredPersonNumber string of PatientIndex.
     */
    private InsuranceData insuranceData;

    public int getSearchRanking() {
        return searchRanking;
    }

    public void setSearchRanking(int searchRanking) {
        this.searchRanking = searchRanking;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCgmId() {
        return cgmId;
    }

    public void setCgmId(String cgmId) {
        this.cgmId = cgmId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public LocalDate getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(LocalDate dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public List<Telecom> getTelecoms() {
        return telecoms;
    }

    public void setTelecoms(List<Telecom> telecoms) {
        this.telecoms = telecoms;
    }

    public InsuranceData getInsuranceData() {
        return insuranceData;
    }

    public void setInsuranceData(InsuranceData insuranceData) {
        this.insuranceData = insuranceData;
    }

}
