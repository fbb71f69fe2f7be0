/*
 * Holds a practice's patient record as a mutable bean. The bookkeeping fields id, exId,
 * objVersion, modifiedOn, modifiedByAppId, deletedOn and cgmId are plain. The names, date of
 * birth, insurance data, telecoms and accepted notification types are marked @Encrypted. Accessors
 * store and return references without copying, so collections handed out remain shared with the
 * record.
 */
package com.jalmenex.life.client.data.prostorage;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.mdm.core.Telecom;
import com.jalmenex.life.mdm.core.personal.InsuranceData;
import java.util.Collection;
import java.util.List;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/** A decrypted patient record of a practice. */
public class Patient implements Encryptable {
    /**
     * Shares its simple name with com.jalmenex.life.shared.cdm.Patient used by MatchingRequest and
     * PrescriptionRequest, so imports must pick the intended one.
     */
    private String id;
    private String exId;
    /**
     * Integer rather than int, so a record never given a version reads null instead of 0.
     */
    private Integer objVersion;
    private DateTime modifiedOn;
    private String modifiedByAppId;
    /**
     * Null until set. The class never consults it, so every getter still returns its data for a
     * record that carries a deletion time.
     */
    private DateTime deletedOn;
    private String cgmId;
    @Encrypted
    private String firstName;
    @Encrypted
    private String familyName;
    /**
     * A LocalDate keeps only the day, with no time or zone, unlike the DateTime fields above.
     */
    @Encrypted
    private LocalDate dateOfBirth;
    @Encrypted
    private InsuranceData insuranceData;
    @Encrypted
    private List<Telecom> telecoms;
    /**
     * Declared as a Collection, not a List, so the type promises no order or uniqueness; the
     * caller's collection is kept as given.
     */
    @Encrypted
    private Collection<String> acceptedNotificationTypes;
    /**
     * Plain field, stored and returned by reference; null until setEncryptionKey runs.
     */
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExId() {
        return exId;
    }

    public void setExId(String exId) {
        this.exId = exId;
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

    public String getModifiedByAppId() {
        return modifiedByAppId;
    }

    public void setModifiedByAppId(String modifiedByAppId) {
        this.modifiedByAppId = modifiedByAppId;
    }

    public DateTime getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(DateTime deletedOn) {
        this.deletedOn = deletedOn;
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

    public InsuranceData getInsuranceData() {
        return insuranceData;
    }

    public void setInsuranceData(InsuranceData insuranceData) {
        this.insuranceData = insuranceData;
    }

    public List<Telecom> getTelecoms() {
        return telecoms;
    }

    public void setTelecoms(List<Telecom> telecoms) {
        this.telecoms = telecoms;
    }

    public Collection<String> getAcceptedNotificationTypes() {
        return acceptedNotificationTypes;
    }

    public void setAcceptedNotificationTypes(Collection<String> acceptedNotificationTypes) {
        this.acceptedNotificationTypes = acceptedNotificationTypes;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
