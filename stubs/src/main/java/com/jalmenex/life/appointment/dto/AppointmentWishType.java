// Stand-in for the platform's API: a kind of appointment a patient may wish for at a practice.
package com.jalmenex.life.appointment.dto;

public class AppointmentWishType {
    private String id;
    private String name;
    private String institutionId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
}
