// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import java.util.Set;
import org.joda.time.DateTime;

public class AppointmentWishFilter {
    private Set<String> cgmUids;
    private DateTime createdOnAfter;
    private Boolean hasSymmetricKeyInstitution;

    public AppointmentWishFilter() {
    }

    public Set<String> getCgmUids() {
        return cgmUids;
    }

    public void setCgmUids(Set<String> cgmUids) {
        this.cgmUids = cgmUids;
    }

    public DateTime getCreatedOnAfter() {
        return createdOnAfter;
    }

    public void setCreatedOnAfter(DateTime createdOnAfter) {
        this.createdOnAfter = createdOnAfter;
    }

    public Boolean getHasSymmetricKeyInstitution() {
        return hasSymmetricKeyInstitution;
    }

    public void setHasSymmetricKeyInstitution(Boolean hasSymmetricKeyInstitution) {
        this.hasSymmetricKeyInstitution = hasSymmetricKeyInstitution;
    }
}
