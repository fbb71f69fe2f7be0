// Stand-in for the platform's API: questionnaire condition filter.
package com.jalmenex.life.questionnaire.api;

import java.util.Map;

public class QuestionnaireConditionFilter {
    private String institutionId;
    private String physicianId;
    private String appointmentTypeId;
    private String appointmentTypeName;
    private Map<String, Boolean> flags;

    public String getInstitutionId() { return institutionId; }
    public void setInstitutionId(String institutionId) { this.institutionId = institutionId; }

    public String getPhysicianId() { return physicianId; }
    public void setPhysicianId(String physicianId) { this.physicianId = physicianId; }

    public String getAppointmentTypeId() { return appointmentTypeId; }
    public void setAppointmentTypeId(String appointmentTypeId) { this.appointmentTypeId = appointmentTypeId; }

    public String getAppointmentTypeName() { return appointmentTypeName; }
    public void setAppointmentTypeName(String appointmentTypeName) { this.appointmentTypeName = appointmentTypeName; }

    public Map<String, Boolean> getFlags() { return flags; }
    public void setFlags(Map<String, Boolean> flags) { this.flags = flags; }
}
