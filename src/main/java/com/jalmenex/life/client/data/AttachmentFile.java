package com.jalmenex.life.client.data;

/** A file attached to a message, questionnaire or invoice document; the content travels as a separate encrypted blob named by internalId. */
public class AttachmentFile {
    private String internalId;
    private String name;
    private String mimetype;
    private byte[] content;
    private int contentSize;

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }

}
