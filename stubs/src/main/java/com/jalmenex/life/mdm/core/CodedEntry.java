// Stand-in for the platform's API: medical data model coded value (catalog code with texts).
package com.jalmenex.life.mdm.core;

public class CodedEntry {
    private String catalogName;
    private String catalogOid;
    private String catalogVersion;
    private String code;
    private String codeText;
    private String description;

    public String getCatalogName() { return catalogName; }
    public void setCatalogName(String catalogName) { this.catalogName = catalogName; }
    public String getCatalogOid() { return catalogOid; }
    public void setCatalogOid(String catalogOid) { this.catalogOid = catalogOid; }
    public String getCatalogVersion() { return catalogVersion; }
    public void setCatalogVersion(String catalogVersion) { this.catalogVersion = catalogVersion; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getCodeText() { return codeText; }
    public void setCodeText(String codeText) { this.codeText = codeText; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
