// Stand-in for the platform's API: backend service for the emergency data set (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import com.jalmenex.life.medicaldata.dto.EmergencyEntry;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;

import java.util.Collection;

public interface EmergencyDataService {
    void createEntries(Collection<EmergencyEntry> entries);

    void deleteEntries(Collection<String> mdoIds);

    Collection<MedicalDataObject> getEntries();

    MedicalDataObject getEntry(String mdoId);

    Collection<String> getEntryIds();
}
