/*
 * Carries the metadata stored with an MDO's content: the content's class name, date, description,
 * encoding, type, app id, and ad-hoc secret and token. Date, type, appId, adHocSecret and
 * adHocToken share their names and types with the fields on MDO.
 */
package com.jalmenex.life.client.data;

import org.joda.time.DateTime;

/** The metadata stored with the content of a medical data object. */
public class MetaData {
    /**
     * The class name of the content is kept only as a string, so nothing here checks that the
     * class exists.
     */
    private String className;
    private DateTime date;
    private String description;
    /**
     * A free-form string; this bean accepts any value without checking.
     */
    private String encoding;
    private String type;
    private String appId;
    /**
     * The secret is a String and the token below is raw bytes, matching MDO and AdHocEncryptable.
     */
    private String adHocSecret;
    private byte[] adHocToken;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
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

}
