package com.jalmenex.life.client.util.legacy;

/** The older JSON form of a country. */
public class LegacyCountry {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
