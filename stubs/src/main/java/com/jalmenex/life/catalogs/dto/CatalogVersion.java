// Stand-in for the platform's API: catalogs DTO.
package com.jalmenex.life.catalogs.dto;

public class CatalogVersion {
    private String version;
    private String codeSystemOid;

    public CatalogVersion() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCodeSystemOid() {
        return codeSystemOid;
    }

    public void setCodeSystemOid(String codeSystemOid) {
        this.codeSystemOid = codeSystemOid;
    }
}
