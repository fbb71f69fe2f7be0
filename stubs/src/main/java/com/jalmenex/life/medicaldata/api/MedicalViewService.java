// Stand-in for the platform's API: backend service for medical views and their accesses (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import com.jalmenex.life.medicaldata.dto.MedicalViewAccessEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewEncrypted;
import com.jalmenex.life.medicaldata.dto.MedicalViewFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewRecordEncrypted;
import org.joda.time.DateTime;

import java.util.Collection;
import java.util.List;

public interface MedicalViewService {
    MedicalViewEncrypted createMedicalView(MedicalViewEncrypted medicalView);

    void deleteMedicalView(String id);

    MedicalViewEncrypted findByCredential(String credentialId);

    Collection<MedicalViewEncrypted> findMedicalViewsByFilter(MedicalViewFilter filter);

    Collection<MedicalViewEncrypted> getMedicalViewsByNormalizedLabels(List<byte[]> normalizedLabelsEncrypted);

    MedicalViewAccessEncrypted createMedicalViewAccess(DateTime expiresOn, String credentialId, String medicalViewId, String recipientName);

    void deleteMedicalViewAccess(String id);

    void requestAccess(String token, byte[] publicKey, String publicKeyFormat, String receiverName);

    Collection<MedicalViewAccessEncrypted> findMedicalViewAccess(MedicalViewAccessFilter filter);

    MedicalViewAccessEncrypted grantAccess(MedicalViewAccessEncrypted access);

    void setRequestMedicalViewKeySymEncrypted(String accessId, byte[] keyEncrypted);

    Collection<MedicalViewRecordEncrypted> findMedicalViewRecords(String medicalViewId);

    Collection<MedicalViewRecordEncrypted> getMedicalViewRecordsByMDOIds(Collection<String> mdoIds);

    void syncMedicalViewRecords(String medicalViewId, Collection<MedicalViewRecordEncrypted> records, DateTime timestamp);

    void removeMedicalDataFromMedicalView(String medicalViewId, Collection<String> mdoIds);

    String getDownloadUrl(String mdoId, String thumbnailId, String medicalViewAccessId);
}
