package com.jalmenex.life.client.util.legacy;

/** The older JSON form of an insurance status: its name only. */
public class LegacyInsuranceStatus {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
