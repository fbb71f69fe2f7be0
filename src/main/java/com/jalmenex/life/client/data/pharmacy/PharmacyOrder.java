/*
 * Lists the MDO ids of the medications and prescriptions that make up one pharmacy order, as a
 * mutable bean. Both id lists are marked @Encrypted, and the order id and encryptionKey are not.
 * Getters hand back the stored lists themselves, so adding to a returned list changes the order.
 */
package com.jalmenex.life.client.data.pharmacy;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import java.util.List;

/** An order at a pharmacy for medications and prescriptions (given as MDO ids). */
public class PharmacyOrder implements Encryptable {
    private String id;
    @Encrypted
    private List<String> medicationMdoIds;
    @Encrypted
    private List<String> prescriptionMdoIds;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getMedicationMdoIds() {
        return medicationMdoIds;
    }

    public void setMedicationMdoIds(List<String> medicationMdoIds) {
        this.medicationMdoIds = medicationMdoIds;
    }

    public List<String> getPrescriptionMdoIds() {
        return prescriptionMdoIds;
    }

    /**
     * Null until set; an empty list and null are kept distinct, since nothing here replaces one
     * with the other.
     */
    public void setPrescriptionMdoIds(List<String> prescriptionMdoIds) {
        this.prescriptionMdoIds = prescriptionMdoIds;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
