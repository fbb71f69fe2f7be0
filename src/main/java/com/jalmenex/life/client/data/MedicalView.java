/*
 * Holds a medical view: its id, the cgm id it belongs to, its MedicalViewType, two key byte
 * arrays, a label and the time its records were last updated. It is a mutable bean with a getter
 * and setter per field and no logic.
 */
package com.jalmenex.life.client.data;

import com.jalmenex.life.medicaldata.dto.MedicalViewType;
import org.joda.time.DateTime;

/** A medical view (master view or label) with its keys; decrypted from its DTO by property name. */
public class MedicalView {
    private String id;
    private String cgmId;
    private MedicalViewType type;
    /**
     * The root key and the classification key below are raw byte arrays, stored and returned
     * without copying, so a caller that changes the array changes this view.
     */
    private byte[] symmetricRootKey;
    private byte[] classificationKey;
    private String label;
    /**
     * A Joda DateTime that stays null until it is set.
     */
    private DateTime recordsUpdatedOn;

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

    public MedicalViewType getType() {
        return type;
    }

    public void setType(MedicalViewType type) {
        this.type = type;
    }

    public byte[] getSymmetricRootKey() {
        return symmetricRootKey;
    }

    public void setSymmetricRootKey(byte[] symmetricRootKey) {
        this.symmetricRootKey = symmetricRootKey;
    }

    public byte[] getClassificationKey() {
        return classificationKey;
    }

    public void setClassificationKey(byte[] classificationKey) {
        this.classificationKey = classificationKey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public DateTime getRecordsUpdatedOn() {
        return recordsUpdatedOn;
    }

    public void setRecordsUpdatedOn(DateTime recordsUpdatedOn) {
        this.recordsUpdatedOn = recordsUpdatedOn;
    }

}
