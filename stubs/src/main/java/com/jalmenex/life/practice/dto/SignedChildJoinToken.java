// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

import org.joda.time.DateTime;

public class SignedChildJoinToken {
    private String parentCgmId;
    private String childCgmId;
    private DateTime timestamp;
    private byte[] childSignature;

    public SignedChildJoinToken() {
    }

    public String getParentCgmId() {
        return parentCgmId;
    }

    public void setParentCgmId(String parentCgmId) {
        this.parentCgmId = parentCgmId;
    }

    public String getChildCgmId() {
        return childCgmId;
    }

    public void setChildCgmId(String childCgmId) {
        this.childCgmId = childCgmId;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getChildSignature() {
        return childSignature;
    }

    public void setChildSignature(byte[] childSignature) {
        this.childSignature = childSignature;
    }

    public SignedChildJoinToken(String parentCgmId, String childCgmId) {
        this.parentCgmId = parentCgmId;
        this.childCgmId = childCgmId;
        this.timestamp = DateTime.now();
    }
}
