// Stand-in for the platform's API: shared data model health care professional.
package com.jalmenex.life.shared.cdm;

public class Hcp {
    private Person personalData;

    public Person getPersonalData() { return personalData; }
    public void setPersonalData(Person personalData) { this.personalData = personalData; }
}
