/*
 * Holds one accounting statement: id, objVersion and ownerId as plain fields, the InvoiceDocument
 * as the only @Encrypted field, and the key as a byte array. The accessors store and return
 * references without checks or copies.
 */
package com.jalmenex.life.client.data.invoice;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;

/** An accounting statement document of an owner. */
public class AccountingStatement implements Encryptable {
    private String id;
    private Integer objVersion;
    private String ownerId;
    /**
     * The field shares its name with the class, but getAccountingStatement returns the
     * InvoiceDocument, not this object.
     */
    @Encrypted
    private InvoiceDocument accountingStatement;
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

    public InvoiceDocument getAccountingStatement() {
        return accountingStatement;
    }

    public void setAccountingStatement(InvoiceDocument accountingStatement) {
        this.accountingStatement = accountingStatement;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
