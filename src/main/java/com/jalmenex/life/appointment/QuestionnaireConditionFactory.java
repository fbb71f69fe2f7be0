package com.jalmenex.life.appointment;

import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.questionnaire.dto.QuestionnaireCondition;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory to generate QuestionnaireCondition.
 */
public class QuestionnaireConditionFactory {
    /**
     * Create Questionnaire condition for appointment and system flags.
     *
     * @param newAppointment the new appointment
     * @param flags          system flags of current questionnaire
     *
     * @return QuestionnaireCondition
     */
    public static QuestionnaireCondition createQuestionnaireCondition(Appointment newAppointment,
                                                                      Map<String, Boolean> flags,
                                                                      boolean isDirectConnection) {
        QuestionnaireCondition questionnaireCondition = new QuestionnaireCondition();
        // The type name is set regardless of connection kind.
        questionnaireCondition.setAppointmentTypeName(newAppointment.getType());

        // Flags are copied, so later changes to the caller's map do not reach the condition. Null
        // or empty flags leave them unset.
        if (flags != null && flags.size() > 0) {
            questionnaireCondition.setFlags(new HashMap<String, Boolean>(flags));
        }

        // A direct connection matches on external physician and type ids. Otherwise the
        // appointment's own ids are used.
        if (isDirectConnection) {
            // physician exId and type exId from direct connection
            questionnaireCondition.setPhysicianId(newAppointment.getPhysicianExId());
            questionnaireCondition.setAppointmentTypeId(newAppointment.getTypeExId());
        } else {
            // physician id and type id of the appointment
            questionnaireCondition.setPhysicianId(newAppointment.getPhysicianId());
            questionnaireCondition.setAppointmentTypeId(newAppointment.getTypeId());
        }

        return questionnaireCondition;
    }
}
