/*
 * Mutable bean for a prescription request. It holds the drug as a LegacyCode with producer, dosage
 * form and quantity, and the patient as a LegacyPatient. It also holds delivery and notification
 * choices, notes for patient and physician, and the date of the last prescription. Accessors store
 * and return values unchanged and check nothing.
 */
package com.jalmenex.life.client.util.legacy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalmenex.life.client.data.prescription.PrescriptionDeliveryType;
import com.jalmenex.life.mdm.core.Address;
import org.joda.time.LocalDate;

/** The older JSON form of a prescription request payload. */
public class LegacyPrescription {
    private LegacyCode code;
    /**
     * Uses the current Address type, not LegacyAddress, unlike the address nested in
     * LegacyPatient.
     */
    private Address deliveryAddress;
    private String notePatient;
    private String notePhysician;
    /**
     * The delivery type enum and the free-text deliveryTypeValue are held apart and may be set
     * independently.
     */
    private PrescriptionDeliveryType deliveryType;
    private String deliveryTypeValue;
    @JsonProperty
    private Boolean notifyByEmail;
    @JsonProperty
    private Boolean notifyBySms;
    /**
     * Like the two notify flags, permanent is a wrapper Boolean with the same annotation, so null
     * means unset, which is distinct from false.
     */
    @JsonProperty
    private Boolean permanent;
    /**
     * Joda LocalDate: a calendar date with no time or zone.
     */
    private LocalDate lastPrescriptionDate;
    private String producer;
    private String dosageForm;
    /**
     * An Integer wrapper, so an unset quantity is null rather than zero, and nothing checks that a
     * set value is positive.
     */
    private Integer quantity;
    private LegacyPatient patient;

    public LegacyCode getCode() {
        return code;
    }

    public void setCode(LegacyCode code) {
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

    public Boolean isNotifyByEmail() {
        return notifyByEmail;
    }

    public void setNotifyByEmail(Boolean notifyByEmail) {
        this.notifyByEmail = notifyByEmail;
    }

    public Boolean isNotifyBySms() {
        return notifyBySms;
    }

    public void setNotifyBySms(Boolean notifyBySms) {
        this.notifyBySms = notifyBySms;
    }

    public Boolean isPermanent() {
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

    public LegacyPatient getPatient() {
        return patient;
    }

    public void setPatient(LegacyPatient patient) {
        this.patient = patient;
    }

}
