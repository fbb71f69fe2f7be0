/*
 * Tests questionnaire creation, assignment, submission and lookup between a practice and a
 * patient, using templates and conditions registered on QuestionnaireConfigServiceStandIn. Each
 * test instance logs in its own practice and patient. Its constructor registers three conditions
 * for that practice only: type-a selects the DEFAULT anamnesis and the ON_DEMAND survey, and
 * type-b selects the anamnesis only when isFirstVisit is true. bookedQuestionnaire runs the
 * booking path and returns the one questionnaire stored for an appointment, which the tests then
 * move through practice and patient services. Each template's definition id is "def-" plus the
 * template id, which is how the tests tell which template produced a questionnaire.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.questionnaire.Questionnaire;
import com.jalmenex.life.questionnaire.dto.QuestionnaireCondition;
import com.jalmenex.life.questionnaire.dto.QuestionnaireDefinition;
import com.jalmenex.life.questionnaire.dto.QuestionnaireGenerationStrategy;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTemplate;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTrigger;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerType;
import org.junit.jupiter.api.Test;
import standin.questionnaire.QuestionnaireConfigServiceStandIn;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class QuestionnaireJobsTest extends StandInTest {

    /**
     * One config object is shared by all instances, so templates accumulate across tests while
     * conditions are registered under each instance's own practice id.
     */
    private static final QuestionnaireConfigServiceStandIn CONFIG = SERVER.standIn(QuestionnaireConfigServiceStandIn.class);

    private final Shell practice = RegistrationJobsTest.loggedInPractice();
    private final Shell patient = loggedInPatient();
    /**
     * Declared after practice because field initialisers run in order and this reads practice's
     * login state; the template fields below are likewise set before the constructor body
     * registers conditions with them.
     */
    private final String practiceId = practice.getLoginState().getParticipantId();
    private final String patientId = patient.getLoginState().getParticipantId();
    /** Configured for the practice: an anamnesis on type-a (DEFAULT), a survey on demand, a first-visit form on type-b. */
    private final String anamnesis = template(QuestionnaireGenerationStrategy.DEFAULT);
    private final String survey = template(QuestionnaireGenerationStrategy.ON_DEMAND);

    QuestionnaireJobsTest() throws Exception {
        // A null flag argument gives an empty flags map, so these conditions match type-a without
        // any first-visit rule.
        condition("type-a", anamnesis, null);
        condition("type-a", survey, null);
        // For type-b the anamnesis is bound to isFirstVisit true; firstVisitRuleSelectsTemplates
        // shows that false selects nothing.
        condition("type-b", anamnesis, true);
    }

    private static String template(QuestionnaireGenerationStrategy strategy) {
        QuestionnaireTemplate t = new QuestionnaireTemplate();
        // A unique id per call keeps the templates of different instances apart in the shared
        // config; the definition id derives from it, so template T has definition "def-T".
        t.setId(uniqueName("template"));
        QuestionnaireDefinition d = new QuestionnaireDefinition();
        d.setId("def-" + t.getId());
        t.setDefinition(d);
        // Both templates share this feature type; only the generation strategy passed to
        // addTemplate tells them apart.
        t.setFeatureType("ANAMNESIS");
        CONFIG.addTemplate(t, strategy);
        return t.getId();
    }

    /**
     * Builds the condition with the static overload, binds it to a template and registers it for
     * this instance's practice.
     */
    private void condition(String typeId, String templateId, Boolean firstVisit) {
        QuestionnaireCondition c = condition(typeId, firstVisit);
        c.setQuestionnaire(templateId);
        CONFIG.addCondition(practiceId, c);
    }

    /**
     * Only builds a condition, used both for registration and as a query. The flags map is always
     * present and gets the isFirstVisit key only for a non-null argument, including false.
     */
    private static QuestionnaireCondition condition(String typeId, Boolean firstVisit) {
        QuestionnaireCondition c = new QuestionnaireCondition();
        c.setAppointmentTypeId(typeId);
        c.setFlags(new HashMap<>());
        if (firstVisit != null) {
            c.getFlags().put("isFirstVisit", firstVisit);
        }
        return c;
    }

    private Appointment appointment(String typeId, AppointmentStatus status) {
        Appointment a = new Appointment();
        // A unique appointment id keeps trigger lookups from matching questionnaires of other
        // tests.
        a.setId(uniqueName("appointment"));
        a.setInstitutionId(practiceId);
        a.setTypeId(typeId);
        a.setStatus(status);
        return a;
    }

    /**
     * The object id may be an appointment id or any other key, such as "visit" or "first" in the
     * tests below.
     */
    private static QuestionnaireTrigger trigger(String objectId) {
        QuestionnaireTrigger t = new QuestionnaireTrigger();
        t.setType(QuestionnaireTriggerType.APPOINTMENT);
        t.setObjectId(objectId);
        return t;
    }

    /** The patient's questionnaire for a new type-a appointment, created as the SDK does for a booking. */
    private Questionnaire bookedQuestionnaire(Appointment appointment) {
        // Although type-a matches both templates, exactly one questionnaire is stored. The first
        // test shows it is the anamnesis, so the ON_DEMAND survey is not created at booking.
        Map<String, java.util.Collection<Questionnaire>> created = patient.getQuestionnaireService()
                .createAppointmentsQuestionnaires(practiceId, List.of(appointment), null, null, patientId,
                        QuestionnaireStatus.NEW);
        // The result is keyed by appointment id and must hold only this appointment.
        assertEquals(Set.of(appointment.getId()), created.keySet());
        List<Questionnaire> stored = List.copyOf(patient.getQuestionnaireService()
                .getQuestionnaires(practiceId, List.of(trigger(appointment.getId())), null));
        assertEquals(1, stored.size());
        return stored.get(0);
    }

    @Test
    void bookingCreatesQuestionnairePracticeAssignsPatientSubmits() throws Exception {
        Appointment appointment = appointment("type-a", AppointmentStatus.ACCEPTED);
        Questionnaire q = bookedQuestionnaire(appointment);
        assertEquals("def-" + anamnesis, q.getQuestionnaireDefinition().getId());
        assertEquals(patientId, q.getPatientUid());
        // The reverse lookup maps the questionnaire id to the appointment it was created for.
        assertEquals(Map.of(q.getId(), appointment.getId()),
                patient.getQuestionnaireService().findAppointmentIdsByQuestionnaireIds(List.of(q.getId())));

        QuestionnaireService practiceSide = practice.getQuestionnaireService();
        // Assigning through the appointment moves the practice's questionnaire to ASSIGNED, which
        // does not yet count as submitted.
        practiceSide.assignQuestionnaireTrigger(appointment);
        assertEquals(QuestionnaireStatus.ASSIGNED,
                practiceSide.getQuestionnaires(practiceId, null, null).iterator().next().getStatus());
        assertEquals(0, practiceSide.getSubmittedQuestionnaireCount(practiceId, null, null));

        patient.getQuestionnaireService().updateQuestionnairesStatus(List.of(q.getId()), QuestionnaireStatus.SUBMITTED);
        // The patient submits, then grants pseudonym access before the practice counts and reads
        // submissions filtered by the patient id.
        patient.getPatientService().createPseudonymAccess(practiceId);
        assertEquals(1, practiceSide.getSubmittedQuestionnaireCount(practiceId, patientId, null));
        Questionnaire submitted = practiceSide.getSubmittedQuestionnaires(practiceId, null,
                List.of(trigger(appointment.getId()))).iterator().next();
        assertEquals(q.getId(), submitted.getId());
        assertEquals("def-" + anamnesis, submitted.getQuestionnaireDefinition().getId());
        // Another patient sees no questionnaires of this practice.
        assertTrue(loggedInPatient().getQuestionnaireService().getQuestionnaires(practiceId, null, null).isEmpty());
    }

    @Test
    void answeredAttachmentIsReadByPracticeAndTriggersMoveAndDelete() throws Exception {
        // A REQUESTED appointment still gets a questionnaire from bookedQuestionnaire.
        Appointment appointment = appointment("type-a", AppointmentStatus.REQUESTED);
        Questionnaire q = bookedQuestionnaire(appointment);
        AttachmentFile file = new AttachmentFile();
        byte[] content = "Allergien: keine; Medikamente: keine; Raucher: nein".getBytes();
        file.setContent(content);
        q.setAttachments(List.of(file));
        patient.getQuestionnaireService().updateQuestionnaires(List.of(q));
        // The partial read is compared with copyOfRange(content, 10, 30), so 10 and 30 act as
        // start and exclusive end, giving 20 of the 51 bytes; the full length goes in last.
        assertArrayEquals(Arrays.copyOfRange(content, 10, 30), practice.getQuestionnaireService()
                .getPartialQuestionnaireAttachmentContent(q.getId(), file.getInternalId(), 10, 30, content.length));

        // The patient's pseudonym for this key is needed later both to move triggers and to delete
        // by filter.
        byte[] pseudo = patient.getPseudonym("AIS.eServices");
        // Moves the APPOINTMENT triggers that point at the appointment id to the object id
        // "moved".
        patient.getQuestionnaireService().reassignObjectToTriggers(appointment.getId(), "moved", QuestionnaireTriggerType.APPOINTMENT, pseudo);
        assertEquals("moved", patient.getQuestionnaireService().findQuestionnaireTriggerByObjectIds(List.of("moved"))
                .iterator().next().getObjectId());
        QuestionnaireTriggerFilter filter = new QuestionnaireTriggerFilter();
        filter.setObjectIds(List.of("moved"));
        // Without a pseudonym the filter delete fails. With it, the questionnaire is gone and a
        // lookup by its id returns nothing.
        assertThrows(RuntimeException.class, () -> patient.getQuestionnaireService().deleteQuestionnairesByFilter(filter));
        filter.setPseudo(pseudo);
        patient.getQuestionnaireService().deleteQuestionnairesByFilter(filter);
        assertTrue(patient.getQuestionnaireService().getQuestionnairesById(null, List.of(q.getId())).isEmpty());
    }

    @Test
    void practiceGeneratesOnDemandAndSavesForPatient() throws Exception {
        // The flagless type-a condition generates only the ON_DEMAND survey, not the DEFAULT
        // anamnesis that booking picks; the null id shows nothing is stored yet.
        List<Questionnaire> generated = List.copyOf(practice.getQuestionnaireService().generateQuestionnaires(
                practiceId, condition("type-a", null), QuestionnaireStatus.ASSIGNED));
        assertEquals(1, generated.size());
        assertEquals("def-" + survey, generated.get(0).getQuestionnaireDefinition().getId());
        assertNull(generated.get(0).getId());

        patient.getPatientService().createPseudonymAccess(practiceId);
        // Saving under trigger object "visit" for the patient id stores the questionnaire with the
        // status it was generated with, ASSIGNED.
        practice.getQuestionnaireService().saveQuestionnaires(generated, QuestionnaireTriggerType.APPOINTMENT,
                "visit", patientId);
        // The patient reads it with a null institution filter and only the trigger.
        Questionnaire received = patient.getQuestionnaireService()
                .getQuestionnaires(null, List.of(trigger("visit")), null).iterator().next();
        assertEquals("def-" + survey, received.getQuestionnaireDefinition().getId());
        assertEquals(QuestionnaireStatus.ASSIGNED, received.getStatus());
        assertEquals(patientId, received.getPatientUid());
    }

    @Test
    void firstVisitRuleSelectsTemplates() throws Exception {
        QuestionnaireService service = patient.getQuestionnaireService();

        QuestionnaireCondition later = condition("type-b", false);
        // type-b with isFirstVisit false matches no template.
        assertEquals(Set.of(), service.findQuestionnaireTemplateIds(practiceId, later));
        // The condition was built with isFirstVisit put as false, yet after the lookup its flags
        // no longer hold that key.
        assertFalse(later.getFlags().containsKey("isFirstVisit"));
        assertEquals(Set.of(anamnesis), service.findQuestionnaireTemplateIds(practiceId, condition("type-b", true)));

        // A questionnaire is stored under trigger "first" because the first-visit condition
        // selects the anamnesis; "later" gets none.
        service.createQuestionnaires(practiceId, condition("type-b", true), QuestionnaireTriggerType.APPOINTMENT, "first");
        assertEquals(1, service.getQuestionnaires(practiceId, List.of(trigger("first")), null).size());
        service.createQuestionnaires(practiceId, condition("type-b", false), QuestionnaireTriggerType.APPOINTMENT, "later");
        assertTrue(service.getQuestionnaires(practiceId, List.of(trigger("later")), null).isEmpty());
    }
}
