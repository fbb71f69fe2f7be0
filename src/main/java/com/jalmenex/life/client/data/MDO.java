/*
 * Holds one decrypted medical data object: its id and external id, version, creator and owner, key
 * bytes, size, date, type, app id, ad-hoc secret and token, viewed flag, and the content as a
 * plain Object. It is a mutable bean with a getter and setter for each field and no logic. The
 * getters return stored references as they are, so a changed key array or value object shows
 * through every holder of this bean.
 */
package com.jalmenex.life.client.data;

import org.joda.time.DateTime;

/** A decrypted medical data object: metadata plus its content value. */
public class MDO {
    private String id;
    private String exId;
    /**
     * A boxed Integer, so an unknown version can be null; MdoFilter maps MDO ids to versions with
     * the same Integer type.
     */
    private Integer objVersion;
    private String creator;
    private String owner;
    /**
     * The raw key array is stored and returned as is, not copied.
     */
    private byte[] key;
    /**
     * A primitive int, so it reads as 0 when it was never set.
     */
    private int size;
    private DateTime date;
    private String type;
    private String appId;
    /**
     * The ad-hoc secret and the token below share their names and types with MetaData and the
     * AdHocEncryptable accessors.
     */
    private String adHocSecret;
    private byte[] adHocToken;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean viewed;
    /**
     * Untyped, so callers must cast it to the class they expect, and a wrong cast fails at run
     * time.
     */
    private Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExId() {
        return exId;
    }

    public void setExId(String exId) {
        this.exId = exId;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAdHocSecret() {
        return adHocSecret;
    }

    public void setAdHocSecret(String adHocSecret) {
        this.adHocSecret = adHocSecret;
    }

    public byte[] getAdHocToken() {
        return adHocToken;
    }

    public void setAdHocToken(byte[] adHocToken) {
        this.adHocToken = adHocToken;
    }

    public Boolean getViewed() {
        return viewed;
    }

    public void setViewed(Boolean viewed) {
        this.viewed = viewed;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
