// Stand-in for the platform's API: questionnaire trigger type.
package com.jalmenex.life.questionnaire.dto;

public enum QuestionnaireTriggerType {
    APPOINTMENT
}
