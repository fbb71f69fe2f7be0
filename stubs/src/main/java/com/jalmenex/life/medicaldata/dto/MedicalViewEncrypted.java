// Stand-in for the platform's API: medical view as stored (keys and label encrypted).
package com.jalmenex.life.medicaldata.dto;

import org.joda.time.DateTime;

public class MedicalViewEncrypted {
    private String id;
    private String cgmId;
    private MedicalViewType type;
    private DateTime recordsUpdatedOn;
    private byte[] symmetricRootKeyEncrypted;
    private byte[] classificationKeyEncrypted;
    private byte[] nameEncrypted;
    private byte[] nameNormalizedEncrypted;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCgmId() { return cgmId; }
    public void setCgmId(String cgmId) { this.cgmId = cgmId; }
    public MedicalViewType getType() { return type; }
    public void setType(MedicalViewType type) { this.type = type; }
    public DateTime getRecordsUpdatedOn() { return recordsUpdatedOn; }
    public void setRecordsUpdatedOn(DateTime recordsUpdatedOn) { this.recordsUpdatedOn = recordsUpdatedOn; }
    public byte[] getSymmetricRootKeyEncrypted() { return symmetricRootKeyEncrypted; }
    public void setSymmetricRootKeyEncrypted(byte[] symmetricRootKeyEncrypted) { this.symmetricRootKeyEncrypted = symmetricRootKeyEncrypted; }
    public byte[] getClassificationKeyEncrypted() { return classificationKeyEncrypted; }
    public void setClassificationKeyEncrypted(byte[] classificationKeyEncrypted) { this.classificationKeyEncrypted = classificationKeyEncrypted; }
    public byte[] getNameEncrypted() { return nameEncrypted; }
    public void setNameEncrypted(byte[] nameEncrypted) { this.nameEncrypted = nameEncrypted; }
    public byte[] getNameNormalizedEncrypted() { return nameNormalizedEncrypted; }
    public void setNameNormalizedEncrypted(byte[] nameNormalizedEncrypted) { this.nameNormalizedEncrypted = nameNormalizedEncrypted; }
}
