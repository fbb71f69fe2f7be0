package com.jalmenex.life.client.data;

/** Where a document can be downloaded, the key to decrypt it, and for how many seconds the URL stays valid. */
public class DocumentDownloadInfo {
    private String url;
    private byte[] decryptionKey;
    private int expires;

    public DocumentDownloadInfo() {
    }

    public DocumentDownloadInfo(String url, byte[] decryptionKey, int expires) {
        this.url = url;
        this.decryptionKey = decryptionKey;
        this.expires = expires;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getDecryptionKey() {
        return decryptionKey;
    }

    public void setDecryptionKey(byte[] decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

}
