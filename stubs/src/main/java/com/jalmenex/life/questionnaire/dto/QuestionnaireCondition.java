// Stand-in for the platform's API: condition under which a questionnaire template applies.
package com.jalmenex.life.questionnaire.dto;

import java.util.Map;

public class QuestionnaireCondition {
    private String physicianId;
    private String appointmentTypeId;
    private String appointmentTypeName;
    private Map<String, Boolean> flags;
    private String questionnaire;

    public String getPhysicianId() { return physicianId; }
    public void setPhysicianId(String physicianId) { this.physicianId = physicianId; }

    public String getAppointmentTypeId() { return appointmentTypeId; }
    public void setAppointmentTypeId(String appointmentTypeId) { this.appointmentTypeId = appointmentTypeId; }

    public String getAppointmentTypeName() { return appointmentTypeName; }
    public void setAppointmentTypeName(String appointmentTypeName) { this.appointmentTypeName = appointmentTypeName; }

    public Map<String, Boolean> getFlags() { return flags; }
    public void setFlags(Map<String, Boolean> flags) { this.flags = flags; }

    public String getQuestionnaire() { return questionnaire; }
    public void setQuestionnaire(String questionnaire) { this.questionnaire = questionnaire; }
}
