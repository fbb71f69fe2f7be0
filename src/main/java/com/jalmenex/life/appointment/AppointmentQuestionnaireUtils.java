/*
 * Works out which questionnaires appointments should have, using the client questionnaire service
 * and a backend questionnaire proxy. processQuestionnaireForAppointments sorts appointments by
 * status: questionnaires of rejected ones are deleted, and accepted ones are sent to the backend
 * for assignment. getAppointmentsWithQuestionnaires compares each current appointment with its
 * previous version. It either moves existing questionnaires to the new id or deletes the old ones
 * and creates fresh ones per patient group, skipping definitions already submitted for the old
 * appointments. All methods are static, share no state, and return the appointments that ended up
 * with questionnaires.
 */
package com.jalmenex.life.appointment;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.questionnaire.Questionnaire;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.questionnaire.api.QuestionnaireService;
import com.jalmenex.life.questionnaire.dto.QuestionnaireEncrypted;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTrigger;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Appointment related questionnaire utilities for Client
 */
public class AppointmentQuestionnaireUtils {
    /**
     * Assign questionnaire or delete existing questionnaire for input appointment base on appointment status.
     *
     * @param shell        Access to all required client services.
     * @param appointments appointments
     *
     * @return List of appointment which having assigned questionnaires.
     */
    public static List<Appointment> processQuestionnaireForAppointments(Shell shell,
                                                                        Collection<Appointment> appointments) {
        // Accepted appointments become assignment triggers here, while rejected appointment ids go
        // into the delete filter below.
        Collection<QuestionnaireTrigger> toAssign = new ArrayList<QuestionnaireTrigger>();

        QuestionnaireTriggerFilter filter = new QuestionnaireTriggerFilter();
        filter.setType(QuestionnaireTriggerType.APPOINTMENT);
        // The id list starts empty so rejected ids can be appended in the loop and the delete call
        // skipped when none were added.
        filter.setObjectIds(new ArrayList<String>());
        // collect assignable questionnaire triggers
        for (Appointment appointment : appointments) {
            // Any status not listed falls out of the switch, so that appointment is neither
            // assigned nor cleaned up; a null status throws NullPointerException.
            switch (appointment.getStatus()) {
                case AUTO_ACCEPTED: // fall through
                case REMOTE_ACCEPTED: // fall through
                case ACCEPTED: {
                    QuestionnaireTrigger trigger = new QuestionnaireTrigger();
                    trigger.setType(QuestionnaireTriggerType.APPOINTMENT);
                    trigger.setObjectId(appointment.getId());
                    toAssign.add(trigger);
                    break;
                }
                case REMOTE_REJECTED: // fall through
                case REJECTED:
                    filter.getObjectIds().add(appointment.getId());
                    break;
            }
        }
        // delete questionnaire by filter
        if (CollectionUtils.isNotEmpty(filter.getObjectIds())) {
            // Deletion happens before assignment and only when at least one appointment was
            // rejected.
            shell.getQuestionnaireService().deleteQuestionnairesByFilter(filter);
        }
        // assign questionnaires to appointment
        if (CollectionUtils.isNotEmpty(toAssign)) {
            // Maps appointment ids back to objects so the backend result, keyed by appointment id,
            // can be turned into appointments; with duplicate ids the last appointment wins.
            Map<String, Appointment> appointmentMap = new HashMap<String, Appointment>();
            for (Appointment appointment : appointments) {
                appointmentMap.put(appointment.getId(), appointment);

            }
            List<Appointment> appointmentsWithQuestionnaires = new ArrayList<Appointment>();
            // Assignment goes through a backend proxy named "Questionnaire", while deletion above
            // uses the shell's own questionnaire service.
            QuestionnaireService backendQuestionnaireService =
                    shell.getBackendProxyFactory().createProxy("Questionnaire", QuestionnaireService.class);
            Map<String, List<QuestionnaireEncrypted>> assignResult =
                    backendQuestionnaireService.assignQuestionnairesMultipleAppointments(toAssign);
            for (Map.Entry<String, List<QuestionnaireEncrypted>> result : assignResult.entrySet()) {
                if (CollectionUtils.isNotEmpty(result.getValue())) {
                    // Only ids whose returned list is non-empty count; a returned id not among the
                    // inputs would add null.
                    appointmentsWithQuestionnaires.add(appointmentMap.get(result.getKey()));
                }
            }
            return appointmentsWithQuestionnaires;
        } else { // no assignable triggers
            // Deletions for rejected appointments have still run even though nothing is returned.
            return Collections.emptyList();
        }
    }

    /**
     * Get or Create Questionnaire for specified appointments
     * @param shell access to backend services
     * @param flags system flags of questionnaire
     * @param appointments list of original and updated appointments
     * @param questionnaireStatus status of assign questionnaires
     * @return list appointment with new questionnaire
     */
    public static Collection<Appointment> getAppointmentsWithQuestionnaires(Shell shell,
                                                                             Map<String, Boolean> flags,
                                                                             Collection<Pair<Appointment, Appointment>> appointments,
                                                                             QuestionnaireStatus questionnaireStatus) {
        Collection<Appointment> newAppointments = new ArrayList<>();
        Collection<String> oldAppointmentIds = new ArrayList<>();
        Map<String, String> idsToReassign = new HashMap<>();

        // In each pair, A is the current appointment and B its previous version, or null when the
        // appointment is new.
        for (Pair<Appointment, Appointment> appointmentPair : appointments) {
            // Pairs whose current patient fails the life-patient access check, or that have no
            // institution id, are skipped entirely: nothing is reassigned, deleted or created for
            // them.
            if (!AppointmentUtils.isLifePatientAndGrantedAccess(appointmentPair.getA().getPatient(), shell) ||
                    appointmentPair.getA().getInstitutionId() == null) {
                continue;
            } else if (appointmentPair.getB() == null || AppointmentUtils.appointmentTypeHasChanged(appointmentPair.getA(), appointmentPair.getB())) {
                newAppointments.add(appointmentPair.getA());
                if (appointmentPair.getB() != null) {
                    if (AppointmentUtils.isLifePatientAndGrantedAccess(appointmentPair.getB().getPatient(), shell)) {
                        oldAppointmentIds.add(appointmentPair.getB().getId());
                    }
                }
            } else if (appointmentPair.getB() != null) {
                // With the type unchanged, the old id is mapped to the new id so existing
                // questionnaires follow the appointment instead of being recreated.
                idsToReassign.put(appointmentPair.getB().getId(), appointmentPair.getA().getId());
            }
        }
        // update the trigger ID on existing filled questionnaires.
        if (!idsToReassign.isEmpty() &&
                shell.getLoginState().getUserType() == UserType.PATIENT) {
            // Only patient users reassign, passing their "AIS.eServices" pseudonym; for other user
            // types the unchanged-type pairs are left as they are.
            shell.getQuestionnaireService().reassignObjectsToTriggers(idsToReassign, QuestionnaireTriggerType.APPOINTMENT,
                    shell.getPseudonym("AIS.eServices"));
        }

        // At first delete all appointment questionnaire
        if (!oldAppointmentIds.isEmpty()) {
            QuestionnaireTriggerFilter questionnaireTriggerFilter = new QuestionnaireTriggerFilter();
            questionnaireTriggerFilter.setType(QuestionnaireTriggerType.APPOINTMENT);
            questionnaireTriggerFilter.setObjectIds(oldAppointmentIds);
            // The pseudonym restriction on the delete filter applies only to patient users; other
            // user types delete by type and object id alone.
            if (shell.getLoginState().getUserType() == UserType.PATIENT) {
                questionnaireTriggerFilter.setPseudo(shell.getPseudonym("AIS.eServices"));
            }
            // Runs before the creation loop, which still passes the same old ids to
            // getSubmittedDefinitionIds.
            shell.getQuestionnaireService().deleteQuestionnairesByFilter(questionnaireTriggerFilter);
        }
        // Group appointments by patient cgm id to search appointment condition for questionnaire.
        Map<String, Collection<Appointment>> appointmentByPatients = groupAppointmentsByPatients(newAppointments);
        // Collect questionnaire
        Map<String, Appointment> appointmentsById = new HashMap<>();
        for (Appointment appointment : newAppointments) {
            appointmentsById.put(appointment.getId(), appointment);
        }
        Set<Appointment> appointmentsWithQuestionnaires = new HashSet<>();
        for (Map.Entry<String, Collection<Appointment>> patientAppointments : appointmentByPatients.entrySet()) {
            if (CollectionUtils.isEmpty(patientAppointments.getValue())) {
                continue;
            }
            // The first appointment of the group supplies the institution id for the whole group,
            // so a patient's appointments are all sent with that one institution.
            String institutionId = patientAppointments.getValue().iterator().next().getInstitutionId();
            // Excluded definitions are looked up from every old appointment id, not just this
            // patient's, and are queried again for each patient group.
            Collection<String> excludedDefinitionIds = getSubmittedDefinitionIds(shell, institutionId, oldAppointmentIds);
            Map<String, Collection<Questionnaire>> questionnairesByAppointmentId =
                    shell.getQuestionnaireService().createAppointmentsQuestionnaires(institutionId, patientAppointments.getValue(),
                    excludedDefinitionIds, flags, patientAppointments.getKey(), questionnaireStatus);
            // Result keys are mapped back through appointmentsById; the Set keeps each appointment
            // once.
            for (String appointmentId : questionnairesByAppointmentId.keySet()) {
                appointmentsWithQuestionnaires.add(appointmentsById.get(appointmentId));
            }
        }

        return appointmentsWithQuestionnaires;
    }

    /**
     * Group appointments by patient cgm id
     * @param newAppointments list need to group by patient cgm id
     * @return Map where key is patient cgm id and value is list appointments
     */
    public static Map<String, Collection<Appointment>> groupAppointmentsByPatients(Collection<Appointment> newAppointments) {
        // For example, appointments a1 and a2 of patient X and a3 of patient Y give {X: [a1, a2],
        // Y: [a3]}, with input order kept inside each list.
        Map<String, Collection<Appointment>> appointmentByPatients = new HashMap<>();
        for (Appointment appointment : newAppointments) {
            // A null patient throws NullPointerException, while a null cgm id simply becomes the
            // HashMap's null key.
            if (appointmentByPatients.containsKey(appointment.getPatient().getCgmId())) {
                appointmentByPatients.get(appointment.getPatient().getCgmId()).add(appointment);
            } else {
                Collection<Appointment> appointmentOfPatient = new ArrayList<>();
                appointmentOfPatient.add(appointment);
                appointmentByPatients.put(appointment.getPatient().getCgmId(), appointmentOfPatient);
            }
        }
        return appointmentByPatients;
    }

    /**
     * Get list definitionId has already filled questionnaire
     * @param shell access to backend services
     * @param institutionId institution id of questionnaire
     * @param oldAppointmentIds old appointment of questionnaire that has already filled
     * @return list definitionId has already filled questionnaire
     */
    public static Collection<String> getSubmittedDefinitionIds(Shell shell, String institutionId,
                                                               Collection<String> oldAppointmentIds) {
        Collection<String> definitionIdsQuestionnaireSubmitted = new ArrayList<>();
        // A null or empty id collection returns an empty list without calling the service.
        if (oldAppointmentIds != null && !oldAppointmentIds.isEmpty()) {
            Collection<QuestionnaireTrigger> triggers = new ArrayList<>();
            for (String oldAppointmentId : oldAppointmentIds) {
                QuestionnaireTrigger trigger = new QuestionnaireTrigger();
                trigger.setObjectId(oldAppointmentId);
                trigger.setType(QuestionnaireTriggerType.APPOINTMENT);
                triggers.add(trigger);
            }
            // Each old appointment id is wrapped in an APPOINTMENT trigger, and submitted
            // questionnaires are fetched for those triggers within the given institution.
            Collection<Questionnaire> submittedQuestionnaires = shell.getQuestionnaireService().getSubmittedQuestionnaires(
                    institutionId, null, triggers);
            for (Questionnaire submittedQuestionnaire : submittedQuestionnaires) {
                // Definition ids are not deduplicated, so a definition submitted for several old
                // appointments appears once per questionnaire.
                definitionIdsQuestionnaireSubmitted.add(submittedQuestionnaire.getQuestionnaireDefinition().getId());
            }
        }
        return definitionIdsQuestionnaireSubmitted;
    }
}
