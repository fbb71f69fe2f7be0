package com.jalmenex.life.client.data;

/** An encryptable bean whose key can also be recovered from an ad-hoc secret and token. */
public interface AdHocEncryptable extends Encryptable {
    String getAdHocSecret();

    byte[] getAdHocToken();

    void setAdHocToken(byte[] adHocToken);
}
