// Stand-in for the platform's API: medical data model drug ingredient.
package com.jalmenex.life.mdm.core;

public class Ingredient {
    private CodedEntry substance;
    private UnitValue substanceStrength;
    private boolean active;

    public CodedEntry getSubstance() { return substance; }
    public void setSubstance(CodedEntry substance) { this.substance = substance; }
    public UnitValue getSubstanceStrength() { return substanceStrength; }
    public void setSubstanceStrength(UnitValue substanceStrength) { this.substanceStrength = substanceStrength; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
