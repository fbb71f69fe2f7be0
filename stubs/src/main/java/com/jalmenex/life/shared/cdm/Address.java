// Stand-in for the platform's API: shared data model postal address.
package com.jalmenex.life.shared.cdm;

import com.jalmenex.life.catalogs.dto.Country;

public class Address {
    private String street;
    private String houseNumber;
    private String addendum;
    private String postalCode;
    private String city;
    private String municipality;
    private Country country;

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getHouseNumber() { return houseNumber; }
    public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }
    public String getAddendum() { return addendum; }
    public void setAddendum(String addendum) { this.addendum = addendum; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getMunicipality() { return municipality; }
    public void setMunicipality(String municipality) { this.municipality = municipality; }
    public Country getCountry() { return country; }
    public void setCountry(Country country) { this.country = country; }
}
