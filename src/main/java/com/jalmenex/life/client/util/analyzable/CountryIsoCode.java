package com.jalmenex.life.client.util.analyzable;

/** Analysis entry: the country of a profile. */
public class CountryIsoCode {
    private String countryIsoCode;

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

}
