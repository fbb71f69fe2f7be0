/*
 * Carries a practice's whole patient index as one zipped CSV byte array, beside plain id,
 * objVersion and modifiedOn fields. Only the zipped bytes are marked @Encrypted. The array is
 * stored and returned by reference, so a caller that reuses or overwrites its buffer after
 * setZippedCSV changes this object.
 */
package com.jalmenex.life.client.data.prostorage;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import org.joda.time.DateTime;

/** The whole patient index of a practice as zipped CSV. */
public class PatientIndexBlob implements Encryptable {
    private String id;
    /**
     * Integer, so null until set rather than 0.
     */
    private Integer objVersion;
    private DateTime modifiedOn;
    @Encrypted
    private byte[] zippedCSV;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    public DateTime getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(DateTime modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public byte[] getZippedCSV() {
        return zippedCSV;
    }

    public void setZippedCSV(byte[] zippedCSV) {
        this.zippedCSV = zippedCSV;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
