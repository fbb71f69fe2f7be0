// Stand-in for the platform's API: medical data model address (part of Contact, Profile, Author).
package com.jalmenex.life.mdm.core;

public class Address {
    private String street;
    private String houseNumber;
    private String addendum;
    private String zip;
    private String city;
    private String state;
    private String country;

    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getHouseNumber() { return houseNumber; }
    public void setHouseNumber(String houseNumber) { this.houseNumber = houseNumber; }
    public String getAddendum() { return addendum; }
    public void setAddendum(String addendum) { this.addendum = addendum; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
}
