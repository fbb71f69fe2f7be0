/*
 * Mutable bean naming one entry of a catalog by catalog name, identifier and readable description.
 * All three are plain strings with no validation.
 */
package com.jalmenex.life.client.util.legacy;

/** The older JSON form of a coded entry. */
public class LegacyCode {
    private String catalogName;
    /**
     * Both LegacyOrderableDrug and LegacyPrescription nest this bean as their code field.
     */
    private String identifier;
    private String description;

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
