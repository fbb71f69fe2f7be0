// Stand-in for the platform's API: questionnaire status.
package com.jalmenex.life.questionnaire.dto;

public enum QuestionnaireStatus {
    NEW, ASSIGNED, SUBMITTED
}
