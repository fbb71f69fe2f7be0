/*
 * Mutable bean describing a drug by a nested LegacyCode plus producer and dosage-form strings. The
 * same three fields also appear in LegacyPrescription.
 */
package com.jalmenex.life.client.util.legacy;

/** The older JSON form of an orderable drug payload. */
public class LegacyOrderableDrug {
    /**
     * Null until set, so readers must check it before reaching into the code's identifier.
     */
    private LegacyCode code;
    private String producer;
    private String dosageForm;

    public LegacyCode getCode() {
        return code;
    }

    public void setCode(LegacyCode code) {
        this.code = code;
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

}
