// Stand-in for the platform's backend: Questionnaire QuestionnaireService (encrypted questionnaires, their triggers
// and attachments).
package standin.questionnaire;

import com.jalmenex.life.common.dto.AttachmentFileEncrypted;
import com.jalmenex.life.common.dto.KeyContainer;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.questionnaire.api.QuestionnaireService;
import com.jalmenex.life.questionnaire.dto.QuestionnaireEncrypted;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTrigger;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerType;
import standin.EncryptedStore;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class QuestionnaireServiceStandIn extends StandIn<QuestionnaireService> {

    private final EncryptedStore<QuestionnaireEncrypted> questionnaires = new EncryptedStore<>();
    /** The trigger of each questionnaire, by questionnaire id. */
    private final Map<String, QuestionnaireTrigger> triggers = new ConcurrentHashMap<>();
    /** Attachment id -> download URL. */
    private final Map<String, String> attachments = new ConcurrentHashMap<>();

    public List<QuestionnaireEncrypted> getSubmittedQuestionnaires(String institutionId, byte[] pseudo,
            Collection<QuestionnaireTrigger> triggers) {
        return find(institutionId, pseudo, triggers).filter(q -> q.getStatus() == QuestionnaireStatus.SUBMITTED)
                .map(StandIn::copy).toList();
    }

    public long getSubmittedQuestionnaireCount(String institutionId, byte[] pseudo,
            Collection<QuestionnaireTrigger> triggers) {
        return getSubmittedQuestionnaires(institutionId, pseudo, triggers).size();
    }

    public List<QuestionnaireEncrypted> getQuestionnaires(String institutionId, byte[] pseudo,
            Collection<QuestionnaireTrigger> triggers, ListPage listPage) {
        Stream<QuestionnaireEncrypted> found = find(institutionId, pseudo, triggers);
        if (listPage != null) {
            ListPage page = ListPage.checkListPage(listPage, Integer.MAX_VALUE);
            found = found.skip(page.getStart()).limit(page.getRows());
        }
        return found.map(StandIn::copy).toList();
    }

    public List<QuestionnaireEncrypted> getQuestionnairesById(String institutionId, Collection<String> ids,
            byte[] pseudo) {
        return find(institutionId, pseudo, null).filter(q -> ids.contains(q.getId())).map(StandIn::copy).toList();
    }

    /** Keeps what is sent (keys not sent stay) and the attachments' bytes. */
    public List<QuestionnaireEncrypted> updateQuestionnaires(List<QuestionnaireEncrypted> sent,
            List<AttachmentFileEncrypted> files) {
        for (QuestionnaireEncrypted q : sent) {
            readable(questionnaires.entry(q.getId()).value(), caller(), q.getPseudo());
        }
        for (AttachmentFileEncrypted f : files == null ? List.<AttachmentFileEncrypted>of() : files) {
            attachments.put(f.getAttachmentId(), server.storeBlob(f.getContent()));
        }
        return sent.stream().map(questionnaires::update).toList();
    }

    public List<QuestionnaireEncrypted> createQuestionnaires(Collection<QuestionnaireEncrypted> sent,
            QuestionnaireTriggerType triggerType, String objectId) {
        String me = caller();
        List<QuestionnaireEncrypted> created = new ArrayList<>();
        for (QuestionnaireEncrypted q : sent) {
            created.add(questionnaires.add(q, me));
            triggers.put(q.getId(), trigger(triggerType, objectId));
        }
        return created;
    }

    public List<QuestionnaireEncrypted> createAppointmentsQuestionnaires(
            Map<String, Collection<QuestionnaireEncrypted>> byAppointmentId, QuestionnaireTriggerType triggerType) {
        List<QuestionnaireEncrypted> created = new ArrayList<>();
        byAppointmentId.forEach((id, qs) -> created.addAll(createQuestionnaires(qs, triggerType, id)));
        return created;
    }

    public Map<String, String> findAppointmentIdsByQuestionnaireIds(Collection<String> questionnaireIds) {
        caller();
        Map<String, String> result = new HashMap<>();
        for (String id : questionnaireIds) {
            QuestionnaireTrigger t = triggers.get(id);
            if (t != null && t.getType() == QuestionnaireTriggerType.APPOINTMENT) {
                result.put(id, t.getObjectId());
            }
        }
        return result;
    }

    /** The new questionnaires of that trigger become ASSIGNED. */
    public void assignQuestionnaireTrigger(QuestionnaireTrigger trigger, String institutionId) {
        assignQuestionnaires(trigger);
    }

    public List<QuestionnaireEncrypted> assignQuestionnaires(QuestionnaireTrigger trigger) {
        caller();
        return withTrigger(trigger).filter(q -> q.getStatus() == QuestionnaireStatus.NEW).map(q -> {
            q.setStatus(QuestionnaireStatus.ASSIGNED);
            return StandIn.copy(q);
        }).toList();
    }

    /** assignQuestionnaires per appointment trigger, by the id of each appointment that has some. */
    public Map<String, List<QuestionnaireEncrypted>> assignQuestionnairesMultipleAppointments(
            Collection<QuestionnaireTrigger> appointmentTriggers) {
        Map<String, List<QuestionnaireEncrypted>> result = new java.util.HashMap<>();
        for (QuestionnaireTrigger t : appointmentTriggers) {
            List<QuestionnaireEncrypted> assigned = assignQuestionnaires(t);
            if (!assigned.isEmpty()) {
                result.put(t.getObjectId(), assigned);
            }
        }
        return result;
    }

    public void assignQuestionnairesOnRequestAppointment(QuestionnaireTrigger trigger) {
        assignQuestionnaires(trigger);
    }

    public void deleteQuestionnaires(QuestionnaireTrigger trigger) {
        caller();
        withTrigger(trigger).toList().forEach(q -> remove(q.getId()));
    }

    /** Those of the ids or objects given (of the type, and pseudonym, when given). */
    public void deleteQuestionnairesByFilter(QuestionnaireTriggerFilter filter) {
        String me = caller();
        questionnaires.entries().map(EncryptedStore.Entry::value)
                .filter(q -> filter.getPseudo() == null ? me.equals(q.getInstitutionId())
                        : Arrays.equals(filter.getPseudo(), q.getPseudo()))
                .filter(q -> filter.getQuestionnaireIds() != null && filter.getQuestionnaireIds().contains(q.getId())
                        || filter.getObjectIds() != null && triggers.containsKey(q.getId())
                        && filter.getObjectIds().contains(triggers.get(q.getId()).getObjectId())
                        && (filter.getType() == null || filter.getType() == triggers.get(q.getId()).getType()))
                .toList().forEach(q -> remove(q.getId()));
    }

    public List<QuestionnaireTrigger> findQuestionnaireTriggerByObjectIds(Collection<String> objectIds) {
        caller();
        Map<String, QuestionnaireTrigger> found = new HashMap<>();
        triggers.values().stream().filter(t -> objectIds.contains(t.getObjectId()))
                .forEach(t -> found.put(t.getType() + "/" + t.getObjectId(), t));
        return List.copyOf(found.values());
    }

    public List<QuestionnaireTrigger> reassignObjectToTriggers(String oldObjectId, String newObjectId,
            QuestionnaireTriggerType type, byte[] pseudo) {
        return reassignObjectsToTriggers(Map.of(oldObjectId, newObjectId), type, pseudo);
    }

    /** Moves the triggers of the pseudonym's questionnaires from each old object to its new one. */
    public List<QuestionnaireTrigger> reassignObjectsToTriggers(Map<String, String> idsToReassign,
            QuestionnaireTriggerType type, byte[] pseudo) {
        caller();
        List<QuestionnaireTrigger> moved = new ArrayList<>();
        questionnaires.byPseudo(pseudo).forEach(q -> {
            QuestionnaireTrigger t = triggers.get(q.getId());
            if (t != null && t.getType() == type && idsToReassign.containsKey(t.getObjectId())) {
                QuestionnaireTrigger n = trigger(type, idsToReassign.get(t.getObjectId()));
                triggers.put(q.getId(), n);
                moved.add(n);
            }
        });
        return moved;
    }

    /** The reader's key slots (institution or patient) and the attachment's URL. */
    public KeyContainer fillKeyContainer(String objectId, String documentId) {
        String me = caller();
        QuestionnaireEncrypted q = questionnaires.entry(objectId).value();
        String url = attachments.get(documentId);
        if (url == null) {
            throw new ElementNotFoundException("no attachment " + documentId);
        }
        boolean institution = me.equals(q.getInstitutionId());
        KeyContainer c = new KeyContainer();
        c.setOwner(me);
        c.setAsymmetricKeyOwner(institution ? q.getKeyInstitution() : q.getKeyPatient());
        c.setSymmetricKeyOwner(institution ? q.getSymmetricKeyInstitution() : q.getSymmetricKeyPatient());
        c.setDocumentUrl(url);
        c.setExpires(300);
        return c;
    }

    /** The institution's own (no pseudonym given) or the pseudonym's, of that institution and those triggers. */
    private Stream<QuestionnaireEncrypted> find(String institutionId, byte[] pseudo,
            Collection<QuestionnaireTrigger> asked) {
        String me = caller();
        return questionnaires.entries().map(EncryptedStore.Entry::value)
                .filter(q -> pseudo == null ? me.equals(q.getInstitutionId()) : Arrays.equals(pseudo, q.getPseudo()))
                .filter(q -> institutionId == null || institutionId.equals(q.getInstitutionId()))
                .filter(q -> asked == null || asked.stream().anyMatch(t -> same(t, triggers.get(q.getId()))));
    }

    private Stream<QuestionnaireEncrypted> withTrigger(QuestionnaireTrigger trigger) {
        return questionnaires.entries().map(EncryptedStore.Entry::value)
                .filter(q -> same(trigger, triggers.get(q.getId())));
    }

    private static void readable(QuestionnaireEncrypted q, String me, byte[] pseudo) {
        if (!me.equals(q.getInstitutionId()) && !Arrays.equals(pseudo, q.getPseudo())) {
            throw new ElementNotFoundException("no questionnaire " + q.getId());
        }
    }

    private void remove(String id) {
        questionnaires.remove(id);
        triggers.remove(id);
    }

    private static boolean same(QuestionnaireTrigger a, QuestionnaireTrigger b) {
        return a != null && b != null && a.getType() == b.getType() && a.getObjectId().equals(b.getObjectId());
    }

    private static QuestionnaireTrigger trigger(QuestionnaireTriggerType type, String objectId) {
        QuestionnaireTrigger t = new QuestionnaireTrigger();
        t.setType(type);
        t.setObjectId(objectId);
        return t;
    }

    private String caller() {
        return server.standIn(standin.security.AccountServiceStandIn.class).current().participant.getId();
    }
}
