// Stand-in for the platform's API: one create or update of a batch (MDO, classifications, content, thumbnails).
package com.jalmenex.life.medicaldata.dto;

import java.util.Collection;
import java.util.Map;

public class MedicalDataRecord {
    private MedicalDataObject mdo;
    private Collection<byte[]> classifications;
    private byte[] content;
    private Map<String, byte[]> thumbnails;

    public MedicalDataObject getMdo() { return mdo; }
    public void setMdo(MedicalDataObject mdo) { this.mdo = mdo; }
    public Collection<byte[]> getClassifications() { return classifications; }
    public void setClassifications(Collection<byte[]> classifications) { this.classifications = classifications; }
    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
    public Map<String, byte[]> getThumbnails() { return thumbnails; }
    public void setThumbnails(Map<String, byte[]> thumbnails) { this.thumbnails = thumbnails; }
}
