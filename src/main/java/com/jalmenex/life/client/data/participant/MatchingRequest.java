/*
 * Carries a request to match a patient with an institution as a mutable bean. The id, institution
 * id and encryptionKey are plain fields, and the patient is the one field marked @Encrypted.
 * Accessors only store and return references, so a Patient passed to setPatient stays shared with
 * the caller.
 */
package com.jalmenex.life.client.data.participant;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.shared.cdm.Patient;

/** A request to match a patient with an institution; the patient travels in the payload. */
public class MatchingRequest implements Encryptable {
    private String id;
    private String institutionId;
    @Encrypted
    private Patient patient;
    /**
     * Null until setEncryptionKey is called; the array is stored and returned by reference.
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

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
