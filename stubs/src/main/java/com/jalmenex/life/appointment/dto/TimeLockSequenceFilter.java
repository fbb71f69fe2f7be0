// Stand-in for the platform's API: appointment DTO.
package com.jalmenex.life.appointment.dto;

import java.util.Collection;

public class TimeLockSequenceFilter {
    private Collection<String> institutionIds;
    private Collection<String> physicianIds;

    public TimeLockSequenceFilter() {
    }

    public Collection<String> getInstitutionIds() {
        return institutionIds;
    }

    public void setInstitutionIds(Collection<String> institutionIds) {
        this.institutionIds = institutionIds;
    }

    public Collection<String> getPhysicianIds() {
        return physicianIds;
    }

    public void setPhysicianIds(Collection<String> physicianIds) {
        this.physicianIds = physicianIds;
    }
}
