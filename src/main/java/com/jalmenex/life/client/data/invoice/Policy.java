/*
 * Holds one insurance policy. id, version, owner, creator, insured person and validFrom stay
 * plain, while the tariff collection is the only @Encrypted field, alongside the key byte array.
 * The accessors store and return references as given.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import java.util.Collection;
import org.joda.time.DateTime;

/** An insurance policy with its tariffs. */
public class Policy implements Encryptable {
    private String id;
    private Integer objVersion;
    private String ownerId;
    private String creatorId;
    private String insuredPersonId;
    /**
     * Only a start is kept. Unlike Retention there is no validUntil, so this class alone gives no
     * end of validity.
     */
    private DateTime validFrom;
    /**
     * The Collection reference is kept as given, so tariffs added through it later appear here.
     * Each Tariff holds only a name.
     */
    @Encrypted
    private Collection<Tariff> tariffs;
    /**
     * The getter returns the same array, not a copy.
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

    public Collection<Tariff> getTariffs() {
        return tariffs;
    }

    public void setTariffs(Collection<Tariff> tariffs) {
        this.tariffs = tariffs;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
