/*
 * Describes a drug that can be ordered again at an institution, as a mutable bean with no logic.
 * The code, producer and dosage form are marked @Encrypted. The id, institution id, last
 * prescription date and encryptionKey are plain. The last prescription date is a Joda LocalDate,
 * so it holds a day without time or zone.
 */
package com.jalmenex.life.client.data.prescription;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.mdm.core.CodedEntry;
import org.joda.time.LocalDate;

/** A drug a patient can order again. @Encrypted properties travel in the payload (as LegacyOrderableDrug). */
public class OrderableDrug implements Encryptable {
    private String id;
    private String institutionId;
    private LocalDate lastPrescriptionDate;
    @Encrypted
    private CodedEntry code;
    @Encrypted
    private String producer;
    @Encrypted
    private String dosageForm;
    /**
     * Null until setEncryptionKey runs; stored and returned by reference.
     */
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public LocalDate getLastPrescriptionDate() {
        return lastPrescriptionDate;
    }

    public void setLastPrescriptionDate(LocalDate lastPrescriptionDate) {
        this.lastPrescriptionDate = lastPrescriptionDate;
    }

    public CodedEntry getCode() {
        return code;
    }

    public void setCode(CodedEntry code) {
        this.code = code;
    }

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getDosageForm() {
        return dosageForm;
    }

    public void setDosageForm(String dosageForm) {
        this.dosageForm = dosageForm;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
