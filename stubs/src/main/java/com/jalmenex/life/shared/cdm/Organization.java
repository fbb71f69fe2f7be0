// Stand-in for the platform's API: shared data model organization (base of practices, pharmacies).
package com.jalmenex.life.shared.cdm;

import java.util.Collection;

public class Organization {
    private String id;
    private String cgmUid;
    private String name;
    private String extendedName;
    private Address address;
    private Collection<Telecom> telecoms;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCgmUid() { return cgmUid; }
    public void setCgmUid(String cgmUid) { this.cgmUid = cgmUid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getExtendedName() { return extendedName; }
    public void setExtendedName(String extendedName) { this.extendedName = extendedName; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public Collection<Telecom> getTelecoms() { return telecoms; }
    public void setTelecoms(Collection<Telecom> telecoms) { this.telecoms = telecoms; }
}
