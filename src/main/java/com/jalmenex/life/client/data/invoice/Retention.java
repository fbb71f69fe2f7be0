/*
 * Holds one retention period. The ids, version and the validFrom and validUntil dates stay plain,
 * and the BigDecimal amount is the only @Encrypted field, alongside the key bytes. The accessors
 * store and return references as given.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import java.math.BigDecimal;
import org.joda.time.DateTime;

/** A retention (deductible) period of an insured person; the amount travels in the payload. */
public class Retention implements Encryptable {
    private String id;
    private Integer objVersion;
    private String ownerId;
    private String creatorId;
    private String insuredPersonId;
    private DateTime validFrom;
    /**
     * Nothing here checks that validUntil is at or after validFrom, and either may be null. This
     * class does not define whether the end is inclusive.
     */
    private DateTime validUntil;
    /**
     * BigDecimal equals compares scale too, so amounts 5.0 and 5.00 are not equal by equals but
     * are equal by compareTo.
     */
    @Encrypted
    private BigDecimal amount;
    /**
     * The getter returns this array itself, so writes into it change the stored key.
     */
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

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getInsuredPersonId() {
        return insuredPersonId;
    }

    public void setInsuredPersonId(String insuredPersonId) {
        this.insuredPersonId = insuredPersonId;
    }

    public DateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(DateTime validFrom) {
        this.validFrom = validFrom;
    }

    public DateTime getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(DateTime validUntil) {
        this.validUntil = validUntil;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
