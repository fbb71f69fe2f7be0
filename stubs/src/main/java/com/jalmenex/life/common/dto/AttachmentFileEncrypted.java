// Stand-in for the platform's API: common DTO AttachmentFileEncrypted.
package com.jalmenex.life.common.dto;

public class AttachmentFileEncrypted {
    private byte[] content;
    private String attachmentId;

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }
}
