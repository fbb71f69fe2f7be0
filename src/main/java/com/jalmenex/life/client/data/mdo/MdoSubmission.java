/*
 * Holds one submission of MDOs. id, recipient, owner and creator stay plain, while the list of
 * SubmittedMdo entries and the comment are the two @Encrypted fields, alongside the key bytes. The
 * accessors store and return references as given.
 */
package com.jalmenex.life.client.data.mdo;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.medicaldata.dto.SubmittedMdo;
import java.util.List;

/** A submission of MDOs to a recipient; comment and MDO list travel in the payload, the type stays plain for filtering. */
public class MdoSubmission implements Encryptable {
    private String id;
    private String recipient;
    /**
     * Named owner and creator here, where the invoice classes use ownerId and creatorId, so code
     * that maps fields by name must treat them separately.
     */
    private String owner;
    private String creator;
    @Encrypted
    private List<SubmittedMdo> mdos;
    @Encrypted
    private String comment;
    /**
     * A free String, not checked against any set of values here.
     */
    private String type;
    /**
     * The getter returns the same array, so writes through it change the key.
     */
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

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

    public List<SubmittedMdo> getMdos() {
        return mdos;
    }

    public void setMdos(List<SubmittedMdo> mdos) {
        this.mdos = mdos;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
