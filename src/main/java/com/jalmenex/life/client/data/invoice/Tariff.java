package com.jalmenex.life.client.data.invoice;

/** A tariff of a policy. */
public class Tariff {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
