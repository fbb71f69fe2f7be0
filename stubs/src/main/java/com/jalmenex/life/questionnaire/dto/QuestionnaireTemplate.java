// Stand-in for the platform's API: questionnaire template.
package com.jalmenex.life.questionnaire.dto;

import java.util.List;

public class QuestionnaireTemplate {
    private String id;
    private QuestionnaireDefinition definition;
    private List<QuestionnaireDocument> questionnaireDocuments;
    private String featureType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public QuestionnaireDefinition getDefinition() { return definition; }
    public void setDefinition(QuestionnaireDefinition definition) { this.definition = definition; }

    public List<QuestionnaireDocument> getQuestionnaireDocuments() { return questionnaireDocuments; }
    public void setQuestionnaireDocuments(List<QuestionnaireDocument> questionnaireDocuments) { this.questionnaireDocuments = questionnaireDocuments; }

    public String getFeatureType() { return featureType; }
    public void setFeatureType(String featureType) { this.featureType = featureType; }
}
