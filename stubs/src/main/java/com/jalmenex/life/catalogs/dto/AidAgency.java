// Stand-in for the platform's API: catalogs DTO.
package com.jalmenex.life.catalogs.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class", defaultImpl = AidAgency.class)
public class AidAgency extends CatalogEntry {
    private boolean printRequired;

    public AidAgency() {
    }

    public boolean isPrintRequired() {
        return printRequired;
    }

    public void setPrintRequired(boolean printRequired) {
        this.printRequired = printRequired;
    }
}
