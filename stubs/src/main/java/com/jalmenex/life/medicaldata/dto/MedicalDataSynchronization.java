// Stand-in for the platform's API: result of a medical data synchronization (changes since a time).
package com.jalmenex.life.medicaldata.dto;

import java.util.Collection;
import org.joda.time.DateTime;

public class MedicalDataSynchronization {
    private DateTime currentTimestamp;
    private Collection<MedicalDataObject> newOrChangedMdos;
    private Collection<String> deletedMdos;

    public DateTime getCurrentTimestamp() { return currentTimestamp; }
    public void setCurrentTimestamp(DateTime currentTimestamp) { this.currentTimestamp = currentTimestamp; }
    public Collection<MedicalDataObject> getNewOrChangedMdos() { return newOrChangedMdos; }
    public void setNewOrChangedMdos(Collection<MedicalDataObject> newOrChangedMdos) { this.newOrChangedMdos = newOrChangedMdos; }
    public Collection<String> getDeletedMdos() { return deletedMdos; }
    public void setDeletedMdos(Collection<String> deletedMdos) { this.deletedMdos = deletedMdos; }
}
