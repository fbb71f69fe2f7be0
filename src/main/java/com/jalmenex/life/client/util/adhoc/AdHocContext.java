/*
 * Serializable holder for the ad hoc token and secret; AdHocKeyHandler refuses to decrypt unless
 * both are non-null, then derives the decryption key from them via AdHocUtils.
 */
package com.jalmenex.life.client.util.adhoc;

import java.io.Serializable;

public class AdHocContext implements Serializable {

    private byte[] adHocToken;
    private String adHocSecret;

    public byte[] getAdHocToken() {
        return adHocToken;
    }

    public void setAdHocToken(byte[] adHocToken) {
        this.adHocToken = adHocToken;
    }

    public String getAdHocSecret() {
        return adHocSecret;
    }

    public void setAdHocSecret(String adHocSecret) {
        this.adHocSecret = adHocSecret;
    }
}
