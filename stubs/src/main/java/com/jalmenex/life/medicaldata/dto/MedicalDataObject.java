// Stand-in for the platform's API: medical data object as stored (encrypted data, metadata and key copies).
package com.jalmenex.life.medicaldata.dto;

public class MedicalDataObject {
    private String id;
    private String exId;
    private Integer objVersion;
    private String owner;
    private String creator;
    private Integer fuzzyTime;
    private int size;
    private Boolean viewed;
    private byte[] metaData;
    private byte[] data;
    private byte[] signature;
    private String signatureCredentials;
    private byte[] keySignature;
    private String keySignatureCredentials;
    private byte[] asymmetricKeyOwner;
    private byte[] asymmetricKeyCreator;
    private byte[] symmetricKeyOwner;
    private byte[] symmetricKeyCreator;
    private byte[] symmetricSignatureOwner;
    private byte[] symmetricSignatureCreator;
    private String currentUser;
    private byte[] currentUserKey;
    private byte[] currentUserSymmetricKey;
    private byte[] adHocId;
    private byte[] adHocTokenId;
    private byte[] keyAdHoc;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getExId() { return exId; }
    public void setExId(String exId) { this.exId = exId; }
    public Integer getObjVersion() { return objVersion; }
    public void setObjVersion(Integer objVersion) { this.objVersion = objVersion; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public Integer getFuzzyTime() { return fuzzyTime; }
    public void setFuzzyTime(Integer fuzzyTime) { this.fuzzyTime = fuzzyTime; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public Boolean getViewed() { return viewed; }
    public void setViewed(Boolean viewed) { this.viewed = viewed; }
    public byte[] getMetaData() { return metaData; }
    public void setMetaData(byte[] metaData) { this.metaData = metaData; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public byte[] getSignature() { return signature; }
    public void setSignature(byte[] signature) { this.signature = signature; }
    public String getSignatureCredentials() { return signatureCredentials; }
    public void setSignatureCredentials(String signatureCredentials) { this.signatureCredentials = signatureCredentials; }
    public byte[] getKeySignature() { return keySignature; }
    public void setKeySignature(byte[] keySignature) { this.keySignature = keySignature; }
    public String getKeySignatureCredentials() { return keySignatureCredentials; }
    public void setKeySignatureCredentials(String keySignatureCredentials) { this.keySignatureCredentials = keySignatureCredentials; }
    public byte[] getAsymmetricKeyOwner() { return asymmetricKeyOwner; }
    public void setAsymmetricKeyOwner(byte[] asymmetricKeyOwner) { this.asymmetricKeyOwner = asymmetricKeyOwner; }
    public byte[] getAsymmetricKeyCreator() { return asymmetricKeyCreator; }
    public void setAsymmetricKeyCreator(byte[] asymmetricKeyCreator) { this.asymmetricKeyCreator = asymmetricKeyCreator; }
    public byte[] getSymmetricKeyOwner() { return symmetricKeyOwner; }
    public void setSymmetricKeyOwner(byte[] symmetricKeyOwner) { this.symmetricKeyOwner = symmetricKeyOwner; }
    public byte[] getSymmetricKeyCreator() { return symmetricKeyCreator; }
    public void setSymmetricKeyCreator(byte[] symmetricKeyCreator) { this.symmetricKeyCreator = symmetricKeyCreator; }
    public byte[] getSymmetricSignatureOwner() { return symmetricSignatureOwner; }
    public void setSymmetricSignatureOwner(byte[] symmetricSignatureOwner) { this.symmetricSignatureOwner = symmetricSignatureOwner; }
    public byte[] getSymmetricSignatureCreator() { return symmetricSignatureCreator; }
    public void setSymmetricSignatureCreator(byte[] symmetricSignatureCreator) { this.symmetricSignatureCreator = symmetricSignatureCreator; }
    public String getCurrentUser() { return currentUser; }
    public void setCurrentUser(String currentUser) { this.currentUser = currentUser; }
    public byte[] getCurrentUserKey() { return currentUserKey; }
    public void setCurrentUserKey(byte[] currentUserKey) { this.currentUserKey = currentUserKey; }
    public byte[] getCurrentUserSymmetricKey() { return currentUserSymmetricKey; }
    public void setCurrentUserSymmetricKey(byte[] currentUserSymmetricKey) { this.currentUserSymmetricKey = currentUserSymmetricKey; }
    public byte[] getAdHocId() { return adHocId; }
    public void setAdHocId(byte[] adHocId) { this.adHocId = adHocId; }
    public byte[] getAdHocTokenId() { return adHocTokenId; }
    public void setAdHocTokenId(byte[] adHocTokenId) { this.adHocTokenId = adHocTokenId; }
    public byte[] getKeyAdHoc() { return keyAdHoc; }
    public void setKeyAdHoc(byte[] keyAdHoc) { this.keyAdHoc = keyAdHoc; }
}
