// Stand-in for the platform's API: catalogs DTO.
package com.jalmenex.life.catalogs.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Base of all catalog entries. The concrete class travels with the JSON, so a lookup typed as CatalogEntry can yield a Gender. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class", defaultImpl = CatalogEntry.class)
public class CatalogEntry {
    private String id;
    private String code;
    private String name;
    private String catalogId;
    private String catalogVersion;

    public CatalogEntry() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogVersion() {
        return catalogVersion;
    }

    public void setCatalogVersion(String catalogVersion) {
        this.catalogVersion = catalogVersion;
    }
}
