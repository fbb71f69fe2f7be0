/*
 * Holds one premium refund. The ids, version and year stay plain, and the BigDecimal amount is the
 * only @Encrypted field, alongside the key bytes. The accessors store and return references as
 * given.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import java.math.BigDecimal;

/** A premium refund of an insured person for a year; the amount travels in the payload. */
public class PremiumRefund implements Encryptable {
    private String id;
    private Integer objVersion;
    private String ownerId;
    private String creatorId;
    private String insuredPersonId;
    /**
     * Boxed Integer, so it may be null. Nothing here checks its range, or that only one refund
     * exists per year and person.
     */
    private Integer year;
    /**
     * BigDecimal keeps decimal amounts exact, so 0.10 plus 0.20 gives 0.30, which double would
     * not. Compare with compareTo, since equals also checks scale, so 1.0 and 1.00 differ.
     */
    @Encrypted
    private BigDecimal amount;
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

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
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
