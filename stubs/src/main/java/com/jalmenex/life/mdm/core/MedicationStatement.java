// Stand-in for the platform's API: medical data model medication statement (medication plan entry).
package com.jalmenex.life.mdm.core;

public class MedicationStatement {
    private Drug drug;
    private Dosage dosage;
    private String description;
    private String comment;
    private String reasonForUse;

    public Drug getDrug() { return drug; }
    public void setDrug(Drug drug) { this.drug = drug; }
    public Dosage getDosage() { return dosage; }
    public void setDosage(Dosage dosage) { this.dosage = dosage; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getReasonForUse() { return reasonForUse; }
    public void setReasonForUse(String reasonForUse) { this.reasonForUse = reasonForUse; }
}
