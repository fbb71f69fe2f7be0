// Stand-in for the platform's API: medical data object of a submission, its key encrypted for the recipient.
package com.jalmenex.life.medicaldata.dto;

public class SubmittedMdo {
    private String mdoId;
    private Integer mdoVersion;
    private byte[] encryptedMdoKey;

    public String getMdoId() { return mdoId; }
    public void setMdoId(String mdoId) { this.mdoId = mdoId; }
    public Integer getMdoVersion() { return mdoVersion; }
    public void setMdoVersion(Integer mdoVersion) { this.mdoVersion = mdoVersion; }
    public byte[] getEncryptedMdoKey() { return encryptedMdoKey; }
    public void setEncryptedMdoKey(byte[] encryptedMdoKey) { this.encryptedMdoKey = encryptedMdoKey; }
}
