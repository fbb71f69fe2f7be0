// Stand-in for the platform's API: questionnaire document.
package com.jalmenex.life.questionnaire.dto;

public class QuestionnaireDocument {
}
