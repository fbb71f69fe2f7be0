package com.jalmenex.life.client.data;

/** A bean whose payload is encrypted with its own symmetric key (see PayloadDecryptor). */
public interface Encryptable {
    byte[] getEncryptionKey();

    void setEncryptionKey(byte[] encryptionKey);
}
