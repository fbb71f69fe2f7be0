// Stand-in for the platform's API: medical data model drug.
package com.jalmenex.life.mdm.core;

import java.util.List;

public class Drug {
    private CodedEntry code;
    private CodedEntry dosageForm;
    private List<CodedEntry> atcs;
    private List<Ingredient> ingredients;
    private String packageNorm;
    private String packageSize;
    private String producer;

    public CodedEntry getCode() { return code; }
    public void setCode(CodedEntry code) { this.code = code; }
    public CodedEntry getDosageForm() { return dosageForm; }
    public void setDosageForm(CodedEntry dosageForm) { this.dosageForm = dosageForm; }
    public List<CodedEntry> getAtcs() { return atcs; }
    public void setAtcs(List<CodedEntry> atcs) { this.atcs = atcs; }
    public List<Ingredient> getIngredients() { return ingredients; }
    public void setIngredients(List<Ingredient> ingredients) { this.ingredients = ingredients; }
    public String getPackageNorm() { return packageNorm; }
    public void setPackageNorm(String packageNorm) { this.packageNorm = packageNorm; }
    public String getPackageSize() { return packageSize; }
    public void setPackageSize(String packageSize) { this.packageSize = packageSize; }
    public String getProducer() { return producer; }
    public void setProducer(String producer) { this.producer = producer; }
}
