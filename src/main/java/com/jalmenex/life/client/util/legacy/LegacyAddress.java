/*
 * Mutable bean holding an address as separate street, second-line, zip, city and state strings
 * plus a nested LegacyCountry. The accessors are plain and validate nothing.
 */
package com.jalmenex.life.client.util.legacy;

/** The older JSON form of an address. */
public class LegacyAddress {
    private String streetName;
    private String addressLine2;
    /**
     * Kept as a string, so leading zeros and letters survive unchanged.
     */
    private String zip;
    private String city;
    private String state;
    /**
     * This country object carries only a name, not a code, and stays null until set.
     */
    private LegacyCountry country;

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public LegacyCountry getCountry() {
        return country;
    }

    public void setCountry(LegacyCountry country) {
        this.country = country;
    }

}
