// Stand-in for the platform's API: whose wish types.
package com.jalmenex.life.appointment.dto;

import java.util.Collection;

public class AppointmentWishTypeFilter {
    private Collection<String> institutionIds;

    public Collection<String> getInstitutionIds() { return institutionIds; }
    public void setInstitutionIds(Collection<String> institutionIds) { this.institutionIds = institutionIds; }
}
