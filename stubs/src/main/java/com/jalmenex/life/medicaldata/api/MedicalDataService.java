// Stand-in for the platform's API: backend service storing medical data objects (module "MedicalData").
package com.jalmenex.life.medicaldata.api;

import com.jalmenex.life.common.dto.DataFilter;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.medicaldata.dto.MdoReceipt;
import com.jalmenex.life.medicaldata.dto.MedicalDataFilter;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;
import com.jalmenex.life.medicaldata.dto.MedicalDataRecord;
import com.jalmenex.life.medicaldata.dto.MedicalDataSynchronization;
import com.jalmenex.life.medicaldata.dto.SymmetricKeyAndSignature;
import org.joda.time.DateTime;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MedicalDataService {
    MdoReceipt createEntry(MedicalDataObject mdo, Collection<byte[]> classifications, byte[] permissionsToken, byte[] content,
            Collection<byte[]> actionContexts, Map<String, byte[]> thumbnails);

    MdoReceipt updateEntry(MedicalDataObject mdo, byte[] content, Map<String, byte[]> thumbnails, boolean deleteDocuments);

    List<MdoReceipt> createOrUpdateEntries(List<MedicalDataRecord> records, byte[] permissionsToken);

    MedicalDataObject getEntry(String id);

    Collection<MedicalDataObject> getEntries(MedicalDataFilter filter, DataFilter dataFilter);

    Collection<MedicalDataObject> getEntriesByMultipleFilters(Collection<MedicalDataFilter> filters, DataFilter dataFilter);

    Collection<MedicalDataObject> getAllEntries(Collection<byte[]> classifications, ListPage page);

    MedicalDataSynchronization synchronize(DateTime after, MedicalDataFilter filter, DataFilter dataFilter, ListPage page);

    Collection<MedicalDataObject> getMdoKeys(Collection<String> ids, Collection<String> exIds, String creator, String owner);

    Collection<MedicalDataObject> getMdosByExId(Collection<String> exIds, String creator, String owner);

    Collection<MedicalDataObject> getMdosByHierarchy(String rootMdoId, boolean deep);

    Map<String, Collection<MedicalDataObject>> getParentMdosForChildren(Collection<String> childMdoIds);

    void supplementSymmetricMdoInfo(Set<SymmetricKeyAndSignature> keysAndSignatures);

    void deleteEntry(String id, Boolean withHistory);

    void deleteEntries(Collection<String> ids, Boolean withHistory);

    void deleteEntriesByExId(Collection<String> exIds, String creator, String owner, Boolean withHistory);

    Map<String, String[]> getClassificationsByCategory(List<String> categories);

    Collection<String> getClassificationTypes(Collection<byte[]> classificationIds);

    Collection<byte[]> getMedicalDataPermissions(byte[] permissionsToken);

    KeyContainer fillKeyContainer(String objectId, String documentId);

    KeyContainer fillAdHocKeyContainer(byte[] adHocId, byte[] adHocTokenId);

    KeyContainer fillKeyContainerForSubmission(String submissionId, String mdoId, Integer version);

    MedicalDataObject getAdHocMdo(byte[] adHocId, byte[] adHocTokenId);

    MdoReceipt acquireAdHocMdo(MedicalDataObject mdo, Collection<byte[]> classifications);
}
