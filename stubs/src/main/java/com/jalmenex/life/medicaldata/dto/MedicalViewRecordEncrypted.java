// Stand-in for the platform's API: medical data object of a medical view, its key encrypted with the view's root key.
package com.jalmenex.life.medicaldata.dto;

public class MedicalViewRecordEncrypted {
    private String mdoId;
    private String medicalViewId;
    private byte[] symmetricMdoKeyEncrypted;

    public String getMdoId() { return mdoId; }
    public void setMdoId(String mdoId) { this.mdoId = mdoId; }
    public String getMedicalViewId() { return medicalViewId; }
    public void setMedicalViewId(String medicalViewId) { this.medicalViewId = medicalViewId; }
    public byte[] getSymmetricMdoKeyEncrypted() { return symmetricMdoKeyEncrypted; }
    public void setSymmetricMdoKeyEncrypted(byte[] symmetricMdoKeyEncrypted) { this.symmetricMdoKeyEncrypted = symmetricMdoKeyEncrypted; }
}
