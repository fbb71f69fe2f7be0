// Stand-in for the platform's API: questionnaire definition.
package com.jalmenex.life.questionnaire.dto;

public class QuestionnaireDefinition {
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
