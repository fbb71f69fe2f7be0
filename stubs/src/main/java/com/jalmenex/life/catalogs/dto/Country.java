// Stand-in for the platform's API: catalogs DTO.
package com.jalmenex.life.catalogs.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class", defaultImpl = Country.class)
public class Country extends CatalogEntry {
    public Country() {
    }
}
