// Stand-in for the platform's API: common DTO AbstractAdHocEncrypted.
package com.jalmenex.life.common.dto;

public abstract class AbstractAdHocEncrypted extends AbstractEncrypted {
    private byte[] adHocId;
    private byte[] keyAdHoc;

    public byte[] getAdHocId() {
        return adHocId;
    }

    public void setAdHocId(byte[] adHocId) {
        this.adHocId = adHocId;
    }

    public byte[] getKeyAdHoc() {
        return keyAdHoc;
    }

    public void setKeyAdHoc(byte[] keyAdHoc) {
        this.keyAdHoc = keyAdHoc;
    }
}
