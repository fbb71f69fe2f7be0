// Stand-in for the platform's API: common DTO KeyContainer.
package com.jalmenex.life.common.dto;

public class KeyContainer {
    private String owner;
    private String creator;
    private String currentUser;
    private byte[] creatorPseudonym;
    private byte[] asymmetricKeyOwner;
    private byte[] symmetricKeyOwner;
    private byte[] asymmetricKeyCreator;
    private byte[] symmetricKeyCreator;
    private byte[] asymmetricKeyCurrentUser;
    private byte[] symmetricKeyCurrentUser;
    private String documentUrl;
    private int expires;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    public byte[] getCreatorPseudonym() {
        return creatorPseudonym;
    }

    public void setCreatorPseudonym(byte[] creatorPseudonym) {
        this.creatorPseudonym = creatorPseudonym;
    }

    public byte[] getAsymmetricKeyOwner() {
        return asymmetricKeyOwner;
    }

    public void setAsymmetricKeyOwner(byte[] asymmetricKeyOwner) {
        this.asymmetricKeyOwner = asymmetricKeyOwner;
    }

    public byte[] getSymmetricKeyOwner() {
        return symmetricKeyOwner;
    }

    public void setSymmetricKeyOwner(byte[] symmetricKeyOwner) {
        this.symmetricKeyOwner = symmetricKeyOwner;
    }

    public byte[] getAsymmetricKeyCreator() {
        return asymmetricKeyCreator;
    }

    public void setAsymmetricKeyCreator(byte[] asymmetricKeyCreator) {
        this.asymmetricKeyCreator = asymmetricKeyCreator;
    }

    public byte[] getSymmetricKeyCreator() {
        return symmetricKeyCreator;
    }

    public void setSymmetricKeyCreator(byte[] symmetricKeyCreator) {
        this.symmetricKeyCreator = symmetricKeyCreator;
    }

    public byte[] getAsymmetricKeyCurrentUser() {
        return asymmetricKeyCurrentUser;
    }

    public void setAsymmetricKeyCurrentUser(byte[] asymmetricKeyCurrentUser) {
        this.asymmetricKeyCurrentUser = asymmetricKeyCurrentUser;
    }

    public byte[] getSymmetricKeyCurrentUser() {
        return symmetricKeyCurrentUser;
    }

    public void setSymmetricKeyCurrentUser(byte[] symmetricKeyCurrentUser) {
        this.symmetricKeyCurrentUser = symmetricKeyCurrentUser;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }
}
