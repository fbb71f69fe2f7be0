// Stand-in for the platform's API: medical data object "core.personal.photo".
package com.jalmenex.life.mdm.core.personal;

public class PersonalPhoto {
    private byte[] photo;
    private String mimeType;

    public byte[] getPhoto() { return photo; }
    public void setPhoto(byte[] photo) { this.photo = photo; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
