// Stand-in for the platform's API: drug ingredient.
package com.jalmenex.life.drug.dto;

public class Ingredient {
    private String substance;
    private PhysicalQuantity substanceStrength;
    private boolean active;

    public String getSubstance() { return substance; }
    public void setSubstance(String substance) { this.substance = substance; }

    public PhysicalQuantity getSubstanceStrength() { return substanceStrength; }
    public void setSubstanceStrength(PhysicalQuantity substanceStrength) { this.substanceStrength = substanceStrength; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
