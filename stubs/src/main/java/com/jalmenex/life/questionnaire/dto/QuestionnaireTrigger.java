// Stand-in for the platform's API: object a questionnaire is triggered by.
package com.jalmenex.life.questionnaire.dto;

public class QuestionnaireTrigger {
    private QuestionnaireTriggerType type;
    private String objectId;

    public QuestionnaireTriggerType getType() { return type; }
    public void setType(QuestionnaireTriggerType type) { this.type = type; }

    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }
}
