// Stand-in for the platform's API: medical data object "core.medication".
package com.jalmenex.life.mdm.core;

public class Medication {
    private Drug drug;

    public Drug getDrug() { return drug; }
    public void setDrug(Drug drug) { this.drug = drug; }
}
