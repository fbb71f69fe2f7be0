// Stand-in for the platform's API: common DTO OneTimeLoginData.
package com.jalmenex.life.common.dto;

public class OneTimeLoginData {
    private String cgmUid;
    private String cgmNumber;
    private String name;
    private byte[] encryptedData;
    private String encryptionAlgorithm;

    public String getCgmUid() {
        return cgmUid;
    }

    public void setCgmUid(String cgmUid) {
        this.cgmUid = cgmUid;
    }

    public String getCgmNumber() {
        return cgmNumber;
    }

    public void setCgmNumber(String cgmNumber) {
        this.cgmNumber = cgmNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }
}
