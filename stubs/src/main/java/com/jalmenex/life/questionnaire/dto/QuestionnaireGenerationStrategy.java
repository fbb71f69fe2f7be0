// Stand-in for the platform's API: questionnaire generation strategy.
package com.jalmenex.life.questionnaire.dto;

public enum QuestionnaireGenerationStrategy {
    DEFAULT, ON_DEMAND
}
