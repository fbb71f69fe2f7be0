// Stand-in for the platform's API: practice DTO.
package com.jalmenex.life.practice.dto;

public class PracticeSearchResult {
    private String id;
    private String cgmUid;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getCgmUid() { return cgmUid; }
    public void setCgmUid(String cgmUid) { this.cgmUid = cgmUid; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
