// Stand-in for the platform's API: a time a practice's calendar has taken.
package com.jalmenex.life.appointment.dto;

import org.joda.time.LocalDate;

public class TimeLockSequence {
    private String institutionId;
    private String physicianId;
    private LocalDate date;
    private Integer timeOffset;
    private Integer duration;

    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }
    public String getPhysicianId() { return physicianId; }
    public void setPhysicianId(String physicianId) { this.physicianId = physicianId; }
    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }
    public Integer getTimeOffset() { return timeOffset; }
    public void setTimeOffset(Integer timeOffset) { this.timeOffset = timeOffset; }
    public Integer getDuration() { return duration; }
    public void setDuration(Integer duration) { this.duration = duration; }
}
