/*
 * Holds one insured person. id, objVersion, ownerId, creatorId and insuredPersonId stay plain,
 * while the Person record is the only @Encrypted field, alongside the key as a byte array. The
 * accessors store and return references as given.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.shared.cdm.Person;

/** An insured person of an insurance; the personal data travel in the payload. */
public class InsuredPerson implements Encryptable {
    private String id;
    /**
     * Boxed Integer, so it may be null. Unboxing a null value into an int throws
     * NullPointerException.
     */
    private Integer objVersion;
    private String ownerId;
    private String creatorId;
    /**
     * Held apart from id. A field of the same name also appears on Policy, Retention,
     * PremiumRefund and InsuredHealthData.
     */
    private String insuredPersonId;
    @Encrypted
    private Person personalData;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getInsuredPersonId() {
        return insuredPersonId;
    }

    public void setInsuredPersonId(String insuredPersonId) {
        this.insuredPersonId = insuredPersonId;
    }

    public Person getPersonalData() {
        return personalData;
    }

    public void setPersonalData(Person personalData) {
        this.personalData = personalData;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
