// Stand-in for the platform's API: questionnaire trigger filter.
package com.jalmenex.life.questionnaire.dto;

import java.util.Collection;

public class QuestionnaireTriggerFilter {
    private QuestionnaireTriggerType type;
    private Collection<String> objectIds;
    private Collection<String> questionnaireIds;
    private byte[] pseudo;

    public QuestionnaireTriggerType getType() { return type; }
    public void setType(QuestionnaireTriggerType type) { this.type = type; }

    public Collection<String> getObjectIds() { return objectIds; }
    public void setObjectIds(Collection<String> objectIds) { this.objectIds = objectIds; }

    public Collection<String> getQuestionnaireIds() { return questionnaireIds; }
    public void setQuestionnaireIds(Collection<String> questionnaireIds) { this.questionnaireIds = questionnaireIds; }

    public byte[] getPseudo() { return pseudo; }
    public void setPseudo(byte[] pseudo) { this.pseudo = pseudo; }
}
