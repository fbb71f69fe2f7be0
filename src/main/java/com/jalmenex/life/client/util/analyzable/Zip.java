package com.jalmenex.life.client.util.analyzable;

/** Analysis entry: the first digits of a profile's zip code. */
public class Zip {
    private String zipCode;

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

}
