// Stand-in for the platform's API: medical data object "core.document" (binary content, thumbnails).
package com.jalmenex.life.mdm.core;

import java.util.Collection;

public class Document {
    private byte[] content;
    private int contentSize;
    private Collection<Thumbnail> thumbnails;

    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
    public int getContentSize() { return contentSize; }
    public void setContentSize(int contentSize) { this.contentSize = contentSize; }
    public Collection<Thumbnail> getThumbnails() { return thumbnails; }
    public void setThumbnails(Collection<Thumbnail> thumbnails) { this.thumbnails = thumbnails; }
}
