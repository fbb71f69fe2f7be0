// Stand-in for the platform's API: questionnaire backend service.
package com.jalmenex.life.questionnaire.api;

import com.jalmenex.life.common.dto.AttachmentFileEncrypted;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.questionnaire.dto.QuestionnaireEncrypted;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTrigger;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerType;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface QuestionnaireService {
    List<QuestionnaireEncrypted> getSubmittedQuestionnaires(String institutionId, byte[] pseudo, Collection<QuestionnaireTrigger> triggers);
    long getSubmittedQuestionnaireCount(String institutionId, byte[] pseudo, Collection<QuestionnaireTrigger> triggers);
    List<QuestionnaireEncrypted> getQuestionnaires(String institutionId, byte[] pseudo, Collection<QuestionnaireTrigger> triggers, ListPage listPage);
    List<QuestionnaireEncrypted> getQuestionnairesById(String institutionId, Collection<String> questionnaireIds, byte[] pseudo);
    List<QuestionnaireEncrypted> updateQuestionnaires(List<QuestionnaireEncrypted> questionnaires, List<AttachmentFileEncrypted> attachments);
    List<QuestionnaireEncrypted> createQuestionnaires(Collection<QuestionnaireEncrypted> questionnaires, QuestionnaireTriggerType triggerType, String objectId);
    List<QuestionnaireEncrypted> createAppointmentsQuestionnaires(Map<String, Collection<QuestionnaireEncrypted>> questionnairesByAppointmentId, QuestionnaireTriggerType triggerType);
    Map<String, String> findAppointmentIdsByQuestionnaireIds(Collection<String> questionnaireIds);
    void assignQuestionnaireTrigger(QuestionnaireTrigger trigger, String institutionId);
    List<QuestionnaireEncrypted> assignQuestionnaires(QuestionnaireTrigger trigger);
    Map<String, List<QuestionnaireEncrypted>> assignQuestionnairesMultipleAppointments(Collection<QuestionnaireTrigger> triggers);
    void assignQuestionnairesOnRequestAppointment(QuestionnaireTrigger trigger);
    void deleteQuestionnaires(QuestionnaireTrigger trigger);
    void deleteQuestionnairesByFilter(QuestionnaireTriggerFilter filter);
    List<QuestionnaireTrigger> findQuestionnaireTriggerByObjectIds(Collection<String> objectIds);
    List<QuestionnaireTrigger> reassignObjectToTriggers(String oldObjectId, String newObjectId, QuestionnaireTriggerType type, byte[] pseudo);
    List<QuestionnaireTrigger> reassignObjectsToTriggers(Map<String, String> idsToReassign, QuestionnaireTriggerType type, byte[] pseudo);
    KeyContainer fillKeyContainer(String objectId, String documentId);
}
