package com.jalmenex.life.phr;

import com.jalmenex.life.client.MedicalService;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.medicaldata.api.MedicalDataService;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.MdoReceipt;
import com.jalmenex.life.medicaldata.dto.MedicalDataRecord;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores {@link com.jalmenex.life.client.data.MDO}s into storage.
 */
public class MdoReceiptStorage {
  private final MedicalDataService medicalDataService;
  private final AccessRightFactory accessRightFactory;
  private final RightsService rightsService;
  private final MedicalService medicalService;

  /**
   * Constructor of {@code MdoReceiptStorage}.
   *
   * @param medicalDataService {@code MedicalDataService} that belongs to the client library
   *                           shell
   * @param accessRightFactory {@code AccessRightFactory}
   * @param rightsService {@code RightsService} that belongs to the client library shell
   * @param medicalService {@code MedicalService} that belongs to the client library shell
   */
  public MdoReceiptStorage(MedicalDataService medicalDataService,
      AccessRightFactory accessRightFactory, RightsService rightsService,
      MedicalService medicalService) {
    this.medicalDataService = medicalDataService;
    this.accessRightFactory = accessRightFactory;
    this.rightsService = rightsService;
    this.medicalService = medicalService;
  }

  /**
   * Sends create and update (save and update) operations to the server and saves the MDOs
   * to the blind store.
   *
   * @param creates collection of POJOs (with the MDO and other relevant information) whose
   *                purpose is
   *                to create MDOs.
   * @param updates collection of POJOs (with the updated MDO and other relevant information)
   *                whose purpose is
   *                to update MDOs.
   * @param result the list of MDO as they have been assigned an id and objVersion by the server.
   * @return list of mdo receipts.
   * @throws GeneralSecurityException Exception to be thrown if something goes wrong with
   *                                  the blind store.
   * @throws IOException              Exception to be thrown if something goes wrong with
   *                                  the blind store.
   */
  public List<MdoReceipt> saveOrUpdateWithBatches(byte[] permissionsToken,
      List<MedicalOperation> creates, List<MedicalOperation> updates,
      List<MDO> result) throws GeneralSecurityException, IOException {
    // Creates are added before updates, and records and operations grow in step. So index n in
    // operations belongs to the n-th record sent to the server.
    List<MedicalDataRecord> records = new ArrayList<>();
    List<MedicalOperation> operations = new ArrayList<>();

    createMedicalDataRecord(creates, records, operations);

    createMedicalDataRecord(updates, records, operations);

    // The receipts are expected in the same order as records. They are paired with operations by
    // index below.
    List<MdoReceipt> receipts = medicalDataService.createOrUpdateEntries(records, permissionsToken);

    Collection<AccessRight> accessRights = saveToBlindStoreAndCreateAccessRights(result,
        receipts, operations);

    // The rights service is called only when at least one take right produced an access right.
    if (!accessRights.isEmpty()) {
      this.rightsService.addLegacyRights(accessRights);
    }

    return receipts;
  }

  /**
   * Pairs each receipt with the operation at the same index. More receipts than operations throws
   * IndexOutOfBoundsException. Each receipt's access rights, result slot and blind-store write are
   * handled before moving to the next, so a failure part-way leaves earlier receipts already
   * stored.
   */
  private Collection<AccessRight> saveToBlindStoreAndCreateAccessRights(
      List<MDO> result, List<MdoReceipt> receipts, List<MedicalOperation> operations
  ) throws GeneralSecurityException, IOException {
    int n = 0;
    Collection<AccessRight> rights = new ArrayList<>();
    for (MdoReceipt receipt : receipts) {
      MedicalOperation operation = operations.get(n);
      rights.addAll(accessRightFactory.prepareRightsFromTakeRights(operation.mdoKey, receipt,
          operation.mdo.getOwner()));
      // The returned MDO carries only the server id, exId and objVersion, not the content.
      MDO m = new MDO();
      m.setId(receipt.getId());
      m.setExId(operation.medicalDataObject.getExId());
      m.setObjVersion(receipt.getObjVersion());
      // result must already have a slot at operation.position, because List.set does not grow the
      // list.
      result.set(operation.position, m);
      // The value is serialized with the tolerant JSON mapping before it goes to the blind store
      // under the server-assigned id.
      medicalService.saveToBlindstore(receipt.getId(),
          operation.mdo.getOwner(), operation.mdo.getType(),
          JsonMapper.toJson(JsonMappingFactory.tolerantFactory(), operation.mdo.getValue()), true);
      n++;
    }
    return rights;
  }

  /**
   * Used for both creates and updates. It appends to the caller's lists instead of returning new
   * ones, so that the two calls build one combined batch.
   */
  private void createMedicalDataRecord(
      List<MedicalOperation> creates, List<MedicalDataRecord> records,
      List<MedicalOperation> operations) {
    for (MedicalOperation operation : creates) {
      MedicalDataRecord record = new MedicalDataRecord();
      record.setMdo(operation.medicalDataObject);
      record.setClassifications(operation.classifications);
      record.setContent(operation.content);
      record.setThumbnails(operation.encryptedThumbnails);
      operations.add(operation);
      records.add(record);
    }
  }
}
