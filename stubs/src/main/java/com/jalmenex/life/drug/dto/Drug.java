// Stand-in for the platform's API: drug directory entry.
package com.jalmenex.life.drug.dto;

import com.jalmenex.life.catalogs.dto.Atc;
import com.jalmenex.life.catalogs.dto.DosageForm;
import java.util.Collection;

public class Drug {
    private String packageNorm;
    private com.jalmenex.life.catalogs.dto.Drug product;
    private DosageForm dosageFormCode;
    private Collection<Atc> atcCodes;
    private Collection<Ingredient> ingredients;

    public String getPackageNorm() { return packageNorm; }
    public void setPackageNorm(String packageNorm) { this.packageNorm = packageNorm; }

    public com.jalmenex.life.catalogs.dto.Drug getProduct() { return product; }
    public void setProduct(com.jalmenex.life.catalogs.dto.Drug product) { this.product = product; }

    public DosageForm getDosageFormCode() { return dosageFormCode; }
    public void setDosageFormCode(DosageForm dosageFormCode) { this.dosageFormCode = dosageFormCode; }

    public Collection<Atc> getAtcCodes() { return atcCodes; }
    public void setAtcCodes(Collection<Atc> atcCodes) { this.atcCodes = atcCodes; }

    public Collection<Ingredient> getIngredients() { return ingredients; }
    public void setIngredients(Collection<Ingredient> ingredients) { this.ingredients = ingredients; }
}
