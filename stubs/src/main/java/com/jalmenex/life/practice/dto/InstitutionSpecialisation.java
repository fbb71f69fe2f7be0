// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

import com.jalmenex.life.catalogs.dto.CatalogEntry;

public class InstitutionSpecialisation {
    private String institutionId;
    private String catalogEntryId;
    private CatalogEntry catalogEntry;

    public InstitutionSpecialisation() {
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getCatalogEntryId() {
        return catalogEntryId;
    }

    public void setCatalogEntryId(String catalogEntryId) {
        this.catalogEntryId = catalogEntryId;
    }

    public CatalogEntry getCatalogEntry() {
        return catalogEntry;
    }

    public void setCatalogEntry(CatalogEntry catalogEntry) {
        this.catalogEntry = catalogEntry;
    }
}
