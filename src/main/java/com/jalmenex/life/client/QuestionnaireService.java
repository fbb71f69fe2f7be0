/*
 * Declares the questionnaire contract. It reads submitted and open questionnaires, creates,
 * generates and saves them for triggers and appointments, and changes their status. It also reads
 * attachment byte ranges and moves triggers from one object id to another. Most methods take an
 * institution id first and work with plain Questionnaire objects, while
 * saveAppointmentsQuestionnaires and assignQuestionnaires return QuestionnaireEncrypted.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.questionnaire.Questionnaire;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.core.LifeService;
import com.jalmenex.life.questionnaire.dto.QuestionnaireCondition;
import com.jalmenex.life.questionnaire.dto.QuestionnaireEncrypted;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTrigger;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerType;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface QuestionnaireService extends LifeService {
    Collection<Questionnaire> getSubmittedQuestionnaires(String institutionId, String patientId, Collection<QuestionnaireTrigger> triggers);
    /**
     * Takes the same arguments as getSubmittedQuestionnaires but returns a long count instead of
     * the collection.
     */
    long getSubmittedQuestionnaireCount(String institutionId, String patientId, Collection<QuestionnaireTrigger> triggers);
    Collection<Questionnaire> getQuestionnaires(String institutionId, Collection<QuestionnaireTrigger> triggers, ListPage listPage);
    Collection<Questionnaire> updateQuestionnaires(Collection<Questionnaire> questionnaires);
    Collection<Questionnaire> updateQuestionnairesStatus(Collection<String> questionnaireIds, QuestionnaireStatus status);
    void createQuestionnaires(String institutionId, QuestionnaireCondition questionnaireCondition, QuestionnaireTriggerType triggerType, String objectId);
    /**
     * Returns a Map of String to a collection of Questionnaire, the same shape that
     * saveAppointmentsQuestionnaires accepts along with a patient id.
     */
    Map<String, Collection<Questionnaire>> createAppointmentsQuestionnaires(String institutionId, Collection<Appointment> newAppointments, Collection<String> excludedDefinitionIds, Map<String, Boolean> flags, String patientCgmId, QuestionnaireStatus questionnaireStatus);
    Collection<Questionnaire> generateQuestionnaires(String institutionId, QuestionnaireCondition condition, QuestionnaireStatus status);
    /**
     * Returns the same String-keyed map of questionnaire collections as
     * createAppointmentsQuestionnaires, here built from a collection of conditions.
     */
    Map<String, Collection<Questionnaire>> generateQuestionnairesChainedAppointments(String institutionId, Collection<QuestionnaireCondition> conditions, QuestionnaireStatus status);
    /**
     * Keyed by QuestionnaireCondition with one Questionnaire per key, unlike the methods above
     * that map to collections.
     */
    Map<QuestionnaireCondition, Questionnaire> generateAppointmentQuestionnaires(String institutionId, Collection<QuestionnaireCondition> conditions, QuestionnaireStatus status);
    Collection<Questionnaire> saveQuestionnaires(Collection<Questionnaire> questionnaires, QuestionnaireTriggerType triggerType, String objectId, String patientCgmId);
    Collection<QuestionnaireEncrypted> saveAppointmentsQuestionnaires(Map<String, Collection<Questionnaire>> appointmentIdQuestionnaires, String patientCgmId);
    Map<String, String> findAppointmentIdsByQuestionnaireIds(Collection<String> questionnaireIds);
    void assignQuestionnaireTrigger(Appointment appointment);
    Collection<QuestionnaireEncrypted> assignQuestionnaires(QuestionnaireTrigger trigger);
    /**
     * Reads a byte range of one attachment by message and attachment id. The from, to and
     * totalLength values are ints, so no range or total can exceed Integer.MAX_VALUE.
     */
    byte[] getPartialQuestionnaireAttachmentContent(String messageId, String attachmentId, int from, int to, int totalLength);
    Collection<Questionnaire> getQuestionnairesById(String institutionId, Collection<String> questionnaireIds);
    Collection<QuestionnaireTrigger> findQuestionnaireTriggerByObjectIds(Collection<String> objectIds);
    void assignQuestionnairesOnRequestAppointment(QuestionnaireTrigger trigger);
    Set<String> findQuestionnaireTemplateIds(String institutionId, QuestionnaireCondition condition);
    Collection<QuestionnaireCondition> findAvailableConditions(String institutionId, Collection<QuestionnaireCondition> conditions);
    void deleteQuestionnairesByFilter(QuestionnaireTriggerFilter filter);
    /**
     * Moves triggers of the given type from oldObjectId to newObjectId, with a raw byte array
     * passed as pseudo, and returns the affected triggers.
     */
    Collection<QuestionnaireTrigger> reassignObjectToTriggers(String oldObjectId, String newObjectId, QuestionnaireTriggerType type, byte[] pseudo);
    /**
     * The batch form of reassignObjectToTriggers: it takes a map from each old id to its new id,
     * with the same type and pseudo.
     */
    Collection<QuestionnaireTrigger> reassignObjectsToTriggers(Map<String, String> idsToReassign, QuestionnaireTriggerType type, byte[] pseudo);
}
