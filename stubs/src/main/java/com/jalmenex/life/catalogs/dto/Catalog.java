// Stand-in for the platform's API: catalogs DTO.
package com.jalmenex.life.catalogs.dto;

public class Catalog {
    private String id;
    private String codesystem;

    public Catalog() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCodesystem() {
        return codesystem;
    }

    public void setCodesystem(String codesystem) {
        this.codesystem = codesystem;
    }
}
