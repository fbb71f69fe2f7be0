/*
 * Holds one search index entry for a practice patient as a mutable bean. Compared with the
 * prostorage Patient, cgmId is marked @Encrypted here, and an insuredPersonNumber string stands
 * where Patient has InsuranceData. The id, createdOn, objVersion, modifiedOn and encryptionKey
 * stay plain.
 */
package com.jalmenex.life.client.data.prostorage;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.mdm.core.Telecom;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/** The search index entry of a practice patient (also a CSV row). */
public class PatientIndex implements Encryptable {
    private String id;
    @Encrypted
    private String cgmId;
    @Encrypted
    private String firstName;
    @Encrypted
    private String familyName;
    @Encrypted
    private LocalDate dateOfBirth;
    /**
     * A single string, not InsuranceData. PatientSearchResult carries InsuranceData, so that part
     * of a result cannot be filled from this field alone.
     */
    @Encrypted
    private String insuredPersonNumber;
    @Encrypted
    private List<Telecom> telecoms;
    /**
     * Among the patient types here, only this one has createdOn; all its DateTime fields are null
     * until set.
     */
    private DateTime createdOn;
    /**
     * Integer, so it reads null rather than 0 when unset.
     */
    private Integer objVersion;
    private DateTime modifiedOn;
    private byte[] encryptionKey;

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

    public String getInsuredPersonNumber() {
        return insuredPersonNumber;
    }

    public void setInsuredPersonNumber(String insuredPersonNumber) {
        this.insuredPersonNumber = insuredPersonNumber;
    }

    public List<Telecom> getTelecoms() {
        return telecoms;
    }

    public void setTelecoms(List<Telecom> telecoms) {
        this.telecoms = telecoms;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    public DateTime getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(DateTime modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
