package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.core.LifeService;
import org.joda.time.DateTime;
import java.util.Collection;
import java.util.Set;

public interface MedicalDataSharingService extends LifeService {
    void shareMedicalData(String recipientId, Collection<MDO> medicalData, DateTime from, DateTime until);
    Collection<String> getMedicalDataIdsSharedWithRecipient(String recipientId);
    Collection<String> revokeMedicalDataAccess(String recipientId, Collection<String> medicalDataIds);
    Set<String> getListOfRecipients();
    void revokeMedicalDataAccessForAllRecipients(Collection<String> medicalDataIds);
}
