// Stand-in for the platform's API: which free slots to find (practices, types, days).
package com.jalmenex.life.appointment.dto;

import org.joda.time.LocalDate;
import java.util.Collection;

public class FindAppointmentsRequest {
    private Collection<String> institutionIds;
    private Collection<String> appointmentTypeIds;
    private LocalDate startDate;
    private LocalDate endDate;

    public Collection<String> getInstitutionIds() { return institutionIds; }
    public void setInstitutionIds(Collection<String> institutionIds) { this.institutionIds = institutionIds; }
    public Collection<String> getAppointmentTypeIds() { return appointmentTypeIds; }
    public void setAppointmentTypeIds(Collection<String> appointmentTypeIds) { this.appointmentTypeIds = appointmentTypeIds; }
    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate startDate) { this.startDate = startDate; }
    public LocalDate getEndDate() { return endDate; }
    public void setEndDate(LocalDate endDate) { this.endDate = endDate; }
}
