// Stand-in for the platform's API: recall backend service.
package com.jalmenex.life.recall.api;

import com.jalmenex.life.recall.dto.RecallEncrypted;
import com.jalmenex.life.shared.cdm.Patient;
import java.util.Collection;
import java.util.List;

public interface RecallService {
    List<RecallEncrypted> getRecalls(String institutionId, byte[] pseudo);
    List<RecallEncrypted> getRecallsByIds(Collection<String> recallIds, byte[] pseudo);
    List<RecallEncrypted> createRecalls(List<RecallEncrypted> recalls);
    List<RecallEncrypted> updateRecalls(List<RecallEncrypted> recalls);
    void deleteRecalls(Collection<String> recallIds);
    void sendRecallNotificationEmail(Patient patient, String recallId);
}
