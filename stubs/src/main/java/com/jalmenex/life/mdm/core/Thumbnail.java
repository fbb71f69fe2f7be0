// Stand-in for the platform's API: medical data model document thumbnail ("core.Thumbnail").
package com.jalmenex.life.mdm.core;

public class Thumbnail {
    private String id;
    private byte[] content;
    private int contentSize;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
    public int getContentSize() { return contentSize; }
    public void setContentSize(int contentSize) { this.contentSize = contentSize; }
}
