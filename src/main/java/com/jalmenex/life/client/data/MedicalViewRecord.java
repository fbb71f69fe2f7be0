package com.jalmenex.life.client.data;

/** The record that makes one MDO visible in a medical view, carrying the MDO key. */
public class MedicalViewRecord {
    private String mdoId;
    private String medicalViewId;
    private byte[] symmetricMdoKey;

    public String getMdoId() {
        return mdoId;
    }

    public void setMdoId(String mdoId) {
        this.mdoId = mdoId;
    }

    public String getMedicalViewId() {
        return medicalViewId;
    }

    public void setMedicalViewId(String medicalViewId) {
        this.medicalViewId = medicalViewId;
    }

    public byte[] getSymmetricMdoKey() {
        return symmetricMdoKey;
    }

    public void setSymmetricMdoKey(byte[] symmetricMdoKey) {
        this.symmetricMdoKey = symmetricMdoKey;
    }

}
