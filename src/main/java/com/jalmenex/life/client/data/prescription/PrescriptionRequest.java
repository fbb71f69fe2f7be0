/*
 * Holds one prescription request as a mutable bean with two groups of fields. The id, institution
 * id, status, origin language and app id are plain. Every field from the code down to the patient
 * is marked @Encrypted, and encryptionKey is plain again. Accessors only store and return
 * references, with no checks or defaults. The Boolean and Integer fields are wrapper types, so
 * null means not set, and code reading them must not unbox without a null check.
 */
package com.jalmenex.life.client.data.prescription;

import com.jalmenex.life.client.data.Encryptable;
import com.jalmenex.life.client.util.Encrypted;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.prescription.dto.PrescriptionStatus;
import com.jalmenex.life.shared.cdm.Patient;
import org.joda.time.LocalDate;

/** A decrypted prescription request. @Encrypted properties travel in the payload (as LegacyPrescription); the others mirror the prescription DTO. */
public class PrescriptionRequest implements Encryptable {
    private String id;
    private String institutionId;
    /**
     * PrescriptionStatus is imported from the prescription DTO package, so the status is the type
     * shared with that DTO rather than a client-side enum.
     */
    private PrescriptionStatus status;
    private String originLanguage;
    private String appId;
    @Encrypted
    private CodedEntry code;
    @Encrypted
    private Address deliveryAddress;
    @Encrypted
    private String notePatient;
    @Encrypted
    private String notePhysician;
    /**
     * One of PICKUP, MAIL or CUSTOM. Nothing here ties it to deliveryTypeValue or deliveryAddress,
     * so for example MAIL with a null deliveryAddress is accepted as set.
     */
    @Encrypted
    private PrescriptionDeliveryType deliveryType;
    @Encrypted
    private String deliveryTypeValue;
    /**
     * Wrapper Booleans: Boolean.TRUE.equals(getNotifyByEmail()) is false for both FALSE and null,
     * while writing if (getNotifyByEmail()) throws NullPointerException when the flag was never
     * set.
     */
    @Encrypted
    private Boolean notifyByEmail;
    @Encrypted
    private Boolean notifyBySms;
    @Encrypted
    private Boolean permanent;
    @Encrypted
    private LocalDate lastPrescriptionDate;
    @Encrypted
    private String producer;
    @Encrypted
    private String dosageForm;
    /**
     * Integer, so an unset quantity reads as null, not 0; nothing here rejects zero or negative
     * values.
     */
    @Encrypted
    private Integer quantity;
    /**
     * Uses the shared cdm Patient, not the practice record of the same simple name in the
     * prostorage package.
     */
    @Encrypted
    private Patient patient;
    private byte[] encryptionKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public PrescriptionStatus getStatus() {
        return status;
    }

    public void setStatus(PrescriptionStatus status) {
        this.status = status;
    }

    public String getOriginLanguage() {
        return originLanguage;
    }

    public void setOriginLanguage(String originLanguage) {
        this.originLanguage = originLanguage;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public CodedEntry getCode() {
        return code;
    }

    public void setCode(CodedEntry code) {
        this.code = code;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getNotePatient() {
        return notePatient;
    }

    public void setNotePatient(String notePatient) {
        this.notePatient = notePatient;
    }

    public String getNotePhysician() {
        return notePhysician;
    }

    public void setNotePhysician(String notePhysician) {
        this.notePhysician = notePhysician;
    }

    public PrescriptionDeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(PrescriptionDeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public String getDeliveryTypeValue() {
        return deliveryTypeValue;
    }

    public void setDeliveryTypeValue(String deliveryTypeValue) {
        this.deliveryTypeValue = deliveryTypeValue;
    }

    public Boolean getNotifyByEmail() {
        return notifyByEmail;
    }

    public void setNotifyByEmail(Boolean notifyByEmail) {
        this.notifyByEmail = notifyByEmail;
    }

    public Boolean getNotifyBySms() {
        return notifyBySms;
    }

    public void setNotifyBySms(Boolean notifyBySms) {
        this.notifyBySms = notifyBySms;
    }

    public Boolean getPermanent() {
        return permanent;
    }

    public void setPermanent(Boolean permanent) {
        this.permanent = permanent;
    }

    public LocalDate getLastPrescriptionDate() {
        return lastPrescriptionDate;
    }

    public void setLastPrescriptionDate(LocalDate lastPrescriptionDate) {
        this.lastPrescriptionDate = lastPrescriptionDate;
    }

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public String getDosageForm() {
        return dosageForm;
    }

    public void setDosageForm(String dosageForm) {
        this.dosageForm = dosageForm;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
