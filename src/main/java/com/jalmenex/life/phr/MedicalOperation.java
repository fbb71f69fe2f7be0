package com.jalmenex.life.phr;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.medicaldata.dto.MedicalDataObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * For saving various attributes of a {@link com.jalmenex.life.client.data.MDO}.
 */
public class MedicalOperation {
  final MDO mdo;

  /**
   * Position of an MDO at the output of the API.
   */
  final int position;

  MedicalDataObject medicalDataObject;
  Collection<byte[]> classifications;

  //Has been encrypted already
  byte[] content;

  //The key for symmetric encryption that has been used.
  byte[] mdoKey;

  /**
   * Thumbnails already encrypted for this operation.
   */
  Map<String, byte[]> encryptedThumbnails;

  /**
   * Constructor of MedicalOperation.
   * @param mdo The original mdo
   * @param medicalDataObject To be created in backend
   * @param classifications Classifications
   * @param position to know where to put MDO in results.
   * @param content content
   * @param mdoKey mdo key
   * @param encryptedThumbnails encrypted thumbnails
   */
  public MedicalOperation(MDO mdo, MedicalDataObject medicalDataObject,
      Collection<byte[]> classifications, int position, byte[] content, @Nullable byte[] mdoKey,
      @Nullable Map<String, byte[]> encryptedThumbnails) {
    this.mdo = mdo;
    this.medicalDataObject = medicalDataObject;
    this.classifications = classifications;
    this.position = position;
    this.content = content;
    this.mdoKey = mdoKey;
    this.encryptedThumbnails = encryptedThumbnails;
  }

  public MedicalDataObject getMedicalDataObject() {
    return medicalDataObject;
  }

  public Collection<byte[]> getClassifications() {
    return classifications;
  }

  public byte[] getContent() {
    return content;
  }

  public Map<String, byte[]> getEncryptedThumbnails() {
    return encryptedThumbnails;
  }

  public byte[] getMdoKey() {
    return mdoKey;
  }

  public MDO getMdo() {
    return mdo;
  }

  public int getPosition() {
    return position;
  }

  public void setMedicalDataObject(MedicalDataObject medicalDataObject) {
    this.medicalDataObject = medicalDataObject;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public void setMdoKey(byte[] mdoKey) {
    this.mdoKey = mdoKey;
  }

  public void setEncryptedThumbnails(Map<String, byte[]> encryptedThumbnails) {
    this.encryptedThumbnails = encryptedThumbnails;
  }

  /**
   * Accepts only a Set, while the constructor accepts any Collection.
   */
  public void setClassifications(Set<byte[]> classifications) {
    this.classifications = classifications;
  }
}
