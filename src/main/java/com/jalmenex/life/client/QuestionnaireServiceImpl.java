/*
 * Client-side questionnaire service that converts plain questionnaires to encrypted transfer
 * objects before handing them to a backend questionnaire service, and decrypts what comes back.
 * Generation methods load conditions and templates through the shell's backend proxy factory. They
 * match conditions by institution, physician, appointment type and flags, where an "isFirstVisit"
 * flag decides whether first-visit-only conditions apply, and they build questionnaires from the
 * matching templates. Read methods pass a patient pseudonym, taken from the shell, to the backend
 * calls when one is available. All methods share the shell, the encrypted backend service, one
 * payload decryptor and one download service, all fixed in the constructor.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.questionnaire.Questionnaire;
import com.jalmenex.life.client.util.AttachmentUtils;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.DownloadServiceImpl;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.QuestionnaireKeyExtractor;
import com.jalmenex.life.client.util.QuestionnaireUtils;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.common.dto.AttachmentFileEncrypted;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.questionnaire.api.QuestionnaireConditionFilter;
import com.jalmenex.life.questionnaire.api.QuestionnaireConfigService;
import com.jalmenex.life.questionnaire.api.QuestionnaireTemplateFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireCondition;
import com.jalmenex.life.questionnaire.dto.QuestionnaireEncrypted;
import com.jalmenex.life.questionnaire.dto.QuestionnaireGenerationStrategy;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTemplate;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTrigger;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerFilter;
import com.jalmenex.life.questionnaire.dto.QuestionnaireTriggerType;
import com.jalmenex.life.restclient.RestClient;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class QuestionnaireServiceImpl implements QuestionnaireService {

	/**
	 * Project key passed to every pseudonym lookup on the shell and its login state.
	 */
	private final String DSS_PROJECT = "AIS.eServices";
    private final Shell shell;
    /**
     * Backend service that works on encrypted DTOs; every remote call except the template and
     * condition lookups made through the proxy factory goes through it.
     */
    private final com.jalmenex.life.questionnaire.api.QuestionnaireService questionnaireServiceEncrypted;
    /**
     * One decryptor instance used for mapping, encrypting and decrypting in every method below.
     */
    private final PayloadDecryptor payloadDecryptor;
    private final DownloadServiceImpl downloadService;

    /**
     * The key extractor is built over the same encrypted backend service, and the download service
     * uses it for partial attachment downloads.
     */
    QuestionnaireServiceImpl(Shell shell, com.jalmenex.life.questionnaire.api.QuestionnaireService questionnaireServiceEncrypted, RestClient http) {
        this.shell = shell;
        this.questionnaireServiceEncrypted = questionnaireServiceEncrypted;
        this.payloadDecryptor = new PayloadDecryptor();
		this.downloadService = new DownloadServiceImpl(shell, http, new QuestionnaireKeyExtractor(questionnaireServiceEncrypted));
    }

    @Override
    public @Nonnull Collection<Questionnaire> getSubmittedQuestionnaires(@Nullable String institutionId, @Nullable String patientId, @Nullable Collection<QuestionnaireTrigger> triggers) {
    	// Stays null when no patient id is given, and is then passed to the backend as null.
    	byte [] pseudo = null;
		if (patientId != null) {
			// Both proxies are created as arguments before the cache is consulted, so this runs on
			// every call with a patient id, even when the pseudonym is already cached.
			pseudo = this.shell.getLoginState().getPatientPseudonymsCache(
					DSS_PROJECT, patientId,
					this.shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class),
					this.shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));
		}
        // The backend returns encrypted DTOs, which are decrypted with the shared decryptor and
        // shell before they are returned.
        Collection<QuestionnaireEncrypted> dtos = questionnaireServiceEncrypted.getSubmittedQuestionnaires(institutionId, pseudo, triggers);
        return QuestionnaireUtils.decryptQuestionnaires(dtos, payloadDecryptor, shell);
    }

	@Override
    public long getSubmittedQuestionnaireCount(@Nullable String institutionId, @Nullable String patientId, @Nullable Collection<QuestionnaireTrigger> triggers) {
		// Same pseudonym lookup as getSubmittedQuestionnaires, so a count and a list for the same
		// arguments query the same scope.
		byte [] pseudo = null;
		if (patientId != null) {
			pseudo = this.shell.getLoginState().getPatientPseudonymsCache(
					DSS_PROJECT, patientId,
					this.shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class),
					this.shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));
		}
        // Returned as is, with nothing to decrypt because only a number comes back.
        return questionnaireServiceEncrypted.getSubmittedQuestionnaireCount(institutionId, pseudo, triggers);
    }

	@Nonnull
	public Collection<Questionnaire> getQuestionnaires(@Nullable String institutionId,
			@Nullable Collection<QuestionnaireTrigger> triggers, @Nullable ListPage listPage) {
		byte [] pseudo = null;
		// Only a logged-in patient sends its own pseudonym; every other user type sends null.
		if (this.shell.getLoginState().getUserType() == UserType.PATIENT) {
			pseudo = this.shell.getPseudonym(DSS_PROJECT);
		}
		Collection<QuestionnaireEncrypted> dtos = questionnaireServiceEncrypted.getQuestionnaires(institutionId, pseudo, triggers, listPage);
		return QuestionnaireUtils.decryptQuestionnaires(dtos, payloadDecryptor, shell);
	}

	@Nonnull
	public Collection<Questionnaire> updateQuestionnaires(@Nonnull Collection<Questionnaire> questionnaires) {
		// A container to collect attachments
		List<AttachmentFileEncrypted> s3Attachments = new ArrayList<AttachmentFileEncrypted>();
		// Encrypted questionnaires and all of their attachments are collected first and sent
		// together in one backend call after the loop.
		List<QuestionnaireEncrypted> encryptedQuestionnaires = new ArrayList<QuestionnaireEncrypted>();

		for (Questionnaire questionnaire : questionnaires) {
			// Checked before anything is sent, so a single questionnaire without a patient uid
			// aborts the whole batch and no backend call is made.
			if (questionnaire.getPatientUid() == null) {
				throw new BadArgumentException("Missing patientUid on questionnaire: " + questionnaire.getId());
			}

			QuestionnaireEncrypted encrypted = new QuestionnaireEncrypted();
			encrypted.setStatus(questionnaire.getStatus());
			encrypted.setFeatureType(questionnaire.getFeatureType());

			// collect the attachments of this questionnaire
			List<AttachmentFileEncrypted> questionnaireAttachments = new ArrayList<AttachmentFileEncrypted>();
			// Attachments are pulled out before the questionnaire is mapped to the DTO; a
			// questionnaire with null attachments contributes none.
			if (questionnaire.getAttachments() != null) {
				questionnaireAttachments.addAll(AttachmentUtils.extractAttachments(questionnaire.getAttachments()));
			}

			payloadDecryptor.mapDcoToDto(questionnaire, encrypted);

			// now encrypt contents of the attachments with the key of their questionnaire
			for (AttachmentFileEncrypted attachment : questionnaireAttachments) {
				// Each attachment is encrypted with the key of its own questionnaire, so
				// attachments from different questionnaires in one batch carry different keys even
				// though they share one list.
				attachment.setContent(AttachmentUtils.encryptContent(questionnaire.getEncryptionKey(), attachment.getContent()));
			}
			s3Attachments.addAll(questionnaireAttachments);

			// The patient uid checked above is the one passed here for encryption.
			encryptedQuestionnaires.add(QuestionnaireUtils.encryptQuestionnaire(questionnaire, encrypted, questionnaire.getPatientUid(), payloadDecryptor, shell));
		}

		// The updated DTOs from the backend are decrypted again, so callers get the server's state
		// rather than their own input objects.
		Collection<QuestionnaireEncrypted> updatedQuestionnaires = questionnaireServiceEncrypted.updateQuestionnaires(encryptedQuestionnaires, s3Attachments);
		return QuestionnaireUtils.decryptQuestionnaires(updatedQuestionnaires, payloadDecryptor, this.shell);
	}

	@Nonnull
	public Collection<Questionnaire> updateQuestionnairesStatus(@Nonnull Collection<String> questionnaireIds, @Nonnull QuestionnaireStatus status) {
		// The current questionnaires are reloaded by id without an institution restriction, so
		// status comparison uses the backend's values.
		Collection<Questionnaire> questionnaires = getQuestionnairesById(null, questionnaireIds);

		List<QuestionnaireEncrypted> encryptedQuestionnaires = new ArrayList<QuestionnaireEncrypted>();
		//If the status is already the expected status, this is already a get call and therefore there is no need to update
		List<Questionnaire> ignores = new ArrayList<Questionnaire>();
		for (Questionnaire questionnaire : questionnaires) {
			// Example: with ids A (status NEW) and B (already equal to the target status) and a
			// target status different from NEW, only A is changed and sent; B goes to the ignore
			// list unchanged.
			if (!questionnaire.getStatus().equals(status)) {
				QuestionnaireEncrypted encrypted = new QuestionnaireEncrypted();
				// The loaded object is changed before mapping so the encrypted payload carries the
				// new status.
				questionnaire.setStatus(status);
				payloadDecryptor.mapDcoToDto(questionnaire, encrypted);
				encryptedQuestionnaires.add(QuestionnaireUtils.encryptQuestionnaire(questionnaire, encrypted, questionnaire.getPatientUid(), payloadDecryptor, shell));
			} else {
				ignores.add(questionnaire);
			}
		}

		List<Questionnaire> results = new ArrayList<Questionnaire>();
		// When every questionnaire already has the target status, no backend call is made and only
		// the ignored ones are returned.
		if (encryptedQuestionnaires.size() > 0) {
			Collection<QuestionnaireEncrypted> dtos = questionnaireServiceEncrypted.updateQuestionnaires(encryptedQuestionnaires, null);
			results = QuestionnaireUtils.decryptQuestionnaires(dtos, this.payloadDecryptor, this.shell);
		}
		// Unchanged questionnaires are appended after the updated ones, so the result order is not
		// the order of the given ids.
		if (ignores.size() > 0) {
			results.addAll(ignores);
		}
		return results;
	}

	/**
	 * Creates questionnaires with status NEW from DEFAULT-strategy templates and stores them under
	 * the given trigger type and object id.
	 */
	public void createQuestionnaires(@Nonnull String institutionId, @Nonnull QuestionnaireCondition questionnaireCondition, @Nonnull QuestionnaireTriggerType triggerType, @Nonnull String objectId) {
		LifePreconditions.checkNotNull(institutionId, "institutionId must be provided in order to create the questionnaires");
		LifePreconditions.checkNotNull(questionnaireCondition, "condition must be provided in order to create the questionnaires");
		LifePreconditions.checkNotNull(triggerType, "triggerType must be provided in order to create the questionnaires");
		LifePreconditions.checkNotNull(objectId, "objectId must be provided in order to create the questionnaires");

		// The lookup removes any "isFirstVisit" entry from the condition's flags map, so the
		// caller's condition no longer holds that flag afterwards.
		Set<String> templateIds = findQuestionnaireTemplateIds(institutionId, questionnaireCondition);

		if(!templateIds.isEmpty()) {
			QuestionnaireTemplateFilter filter = new QuestionnaireTemplateFilter();
			filter.setIds(templateIds);
			filter.setQuestionnaireGenerationStrategy(QuestionnaireGenerationStrategy.DEFAULT);

			// Only templates whose ids matched a condition and that use the DEFAULT generation
			// strategy are returned.
			Collection<QuestionnaireTemplate> templates = this.shell.getBackendProxyFactory().createProxy("Questionnaire", QuestionnaireConfigService.class).getTemplatesByFilter(filter);

			List<QuestionnaireEncrypted> encryptedQuestionnaires = new ArrayList<>();

			for(QuestionnaireTemplate template : templates){
				// The patient uid comes from the logged-in participant, since
				// createQuestionnaireFromTemplate sets it from the login state.
				Questionnaire questionnaire = createQuestionnaireFromTemplate(institutionId, template, QuestionnaireStatus.NEW);

				QuestionnaireEncrypted encrypted = new QuestionnaireEncrypted();
				encrypted.setStatus(questionnaire.getStatus());
				encrypted.setFeatureType(questionnaire.getFeatureType());

				encryptedQuestionnaires.add(QuestionnaireUtils.encryptQuestionnaire(questionnaire, encrypted, questionnaire.getPatientUid(), payloadDecryptor, shell));
			}

			// Whatever the backend returns here is not used.
			this.questionnaireServiceEncrypted.createQuestionnaires(encryptedQuestionnaires, triggerType, objectId);
		}
	}

	/**
	 * For an Appointment list, first we search for all the conditions held in the backend that match the given ones.
	 * We get all the QuestionnaireTemplates associated with the found conditions.
	 * An appointment can map to one or more conditions.
	 * Then, we generate a questionnaire-to-appointment map and save it in the backend.
	 *
	 * @param institutionId             practice id the questionnaires will be assigned to (Questionnaire.institutionId)
	 * @param newAppointments           appointments that have just been created, on which the conditions will be searched
	 * @param excludedDefinitionIds     definition ids whose templates are skipped
	 * @param flags                     condition flags used in the search
	 * @param patientCgmId              patient id to whom the questionnaires will be sent eventually, not the pseudo-id
	 * @param questionnaireStatus       initial status of the created questionnaires
	 * @return map of appointment-id against a collection of questionnaires
	 */
	@Override
	public Map<String, Collection<Questionnaire>> createAppointmentsQuestionnaires(@Nonnull String institutionId, @Nonnull Collection<Appointment> newAppointments, @Nullable Collection<String> excludedDefinitionIds, @Nullable Map<String, Boolean> flags, @Nonnull String patientCgmId, @Nonnull QuestionnaireStatus questionnaireStatus) {

		LifePreconditions.checkNotNull(institutionId, "institutionId must be provided in order to create the questionnaires");
		LifePreconditions.checkNotNullOrEmpty(newAppointments, "appointments that have just been created must be provided in order to create questionnaires");
		LifePreconditions.checkNotNull(patientCgmId, "patientCgmId must be provided in order to create questionnaires");
		LifePreconditions.checkNotNull(questionnaireStatus,"questionnaireStatus must be provided in order to create the questionnaires");

		// filtering questionnaire conditions for each appointment with the template definition field
		Collection<QuestionnaireCondition> foundConditions = findConditionsForAppointments(institutionId, newAppointments, flags);
		// Only templates using the DEFAULT generation strategy are loaded for the found
		// conditions.
		Collection<QuestionnaireTemplate> templates = getQuestionnaireTemplates(foundConditions, QuestionnaireGenerationStrategy.DEFAULT);

		// Excluded templates are removed in place before grouping, so a condition whose template
		// is excluded finds no template and yields no questionnaire.
		if (CollectionUtils.isNotEmpty(excludedDefinitionIds)) {
			Iterator<QuestionnaireTemplate> questionnaireTemplateIterator = templates.iterator();
			while (questionnaireTemplateIterator.hasNext()) {
				if (excludedDefinitionIds.contains(questionnaireTemplateIterator.next().getDefinition().getId())) {
					questionnaireTemplateIterator.remove();
				}
			}
		}

		// Conditions without a matching template are dropped by the grouping step.
		Map<QuestionnaireCondition, QuestionnaireTemplate> templatesByCondition = groupConditionsAndTemplates(foundConditions, templates);

		// map of appointment id and list of questionnaires for storage
		Map<String, Collection<Questionnaire>> questionnairesByObjectId = new HashMap<>();

		// we compare the conditions with templates to match them with their appointments
		// each condition can map to multiple appointments
		for (Map.Entry<QuestionnaireCondition, QuestionnaireTemplate> templateByCondition : templatesByCondition.entrySet()) {
			// A single condition can match several of the new appointments; see
			// getAppointmentForCondition for the matching rules.
			Collection<Appointment> appointmentsWithQuestionnaires = getAppointmentForCondition(newAppointments, templateByCondition.getKey());
			for(Appointment appointmentsWithQuestionnaire : appointmentsWithQuestionnaires){
				// A new questionnaire object is built for every appointment, so two appointments
				// matching the same condition get separate questionnaires.
				Questionnaire questionnaire = createQuestionnaireFromTemplate(institutionId, templateByCondition.getValue(), questionnaireStatus);

				// Example: if conditions C1 and C2 both match appointment A1, A1's list holds two
				// questionnaires, one from each template.
				if(!questionnairesByObjectId.containsKey(appointmentsWithQuestionnaire.getId())){
					ArrayList<Questionnaire> list = new ArrayList<>();
					list.add(questionnaire);
					questionnairesByObjectId.put(appointmentsWithQuestionnaire.getId() , list);
				}
				else {
					questionnairesByObjectId.get(appointmentsWithQuestionnaire.getId()).add(questionnaire);
				}
			}
		}

		// The save is skipped when nothing matched, since saveAppointmentsQuestionnaires rejects
		// an empty map.
		if (!questionnairesByObjectId.isEmpty()) {
			saveAppointmentsQuestionnaires(questionnairesByObjectId, patientCgmId);
		}

		// The returned questionnaires are the ones just saved; saving overwrote their patient uid
		// with patientCgmId.
		return questionnairesByObjectId;
	}

	/**
	 * Builds an unsaved questionnaire with no id, whose patient uid is the logged-in participant's
	 * id; callers that save it may overwrite that uid.
	 */
	private Questionnaire createQuestionnaireFromTemplate(@Nonnull String institutionId, @Nonnull QuestionnaireTemplate template, @Nonnull QuestionnaireStatus status){
		Questionnaire questionnaire = new Questionnaire();
		questionnaire.setInstitutionId(institutionId);
		questionnaire.setQuestionnaireDefinition(template.getDefinition());
		questionnaire.setStatus(status);
		questionnaire.setPatientUid(shell.getLoginState().getParticipantId());
		questionnaire.setQuestionnaireDocuments(template.getQuestionnaireDocuments());
		questionnaire.setFeatureType(template.getFeatureType());

		return questionnaire;
	}

	/**
	 * Creates unsent questionnaires for on-demand generation strategy.
	 */
	public Collection<Questionnaire> generateQuestionnaires(@Nonnull String institutionId, @Nonnull QuestionnaireCondition condition, @Nonnull QuestionnaireStatus status) {
		LifePreconditions.checkNotNull(institutionId, "institutionId must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNullOrEmpty(condition, "condition must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNull(status, "status of the generated questionnaires must be provided");

		List<Questionnaire> questionnaires = new ArrayList<Questionnaire>();

		// The same flag removal as in createQuestionnaires happens to the passed condition here.
		Set<String> templateIds = findQuestionnaireTemplateIds(institutionId, condition);

		if (!templateIds.isEmpty()) {
			QuestionnaireTemplateFilter filter = new QuestionnaireTemplateFilter();
			filter.setIds(templateIds);
			// Unlike createQuestionnaires, only ON_DEMAND templates are loaded here.
			filter.setQuestionnaireGenerationStrategy(QuestionnaireGenerationStrategy.ON_DEMAND);

			Collection<QuestionnaireTemplate> templates = this.shell.getBackendProxyFactory().createProxy("Questionnaire", QuestionnaireConfigService.class).getTemplatesByFilter(filter);

			for (QuestionnaireTemplate template : templates) {
				Questionnaire questionnaire = createQuestionnaireFromTemplate(institutionId, template, status);
				questionnaires.add(questionnaire);
			}
		}

		// The questionnaires are never sent to the backend here; when no template id matches, the
		// list is empty.
		return questionnaires;

	}

	/**
	 * Groups generated ON_DEMAND questionnaires by the appointment type id of the condition that
	 * produced them, not by appointment id.
	 */
	public Map<String, Collection<Questionnaire>> generateQuestionnairesChainedAppointments(@Nonnull String institutionId, @Nonnull Collection<QuestionnaireCondition> conditions, @Nonnull QuestionnaireStatus status) {
		LifePreconditions.checkNotNull(institutionId, "institutionId must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNullOrEmpty(conditions, "condition must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNull(status, "status of the generated questionnaires must be provided");

		// Any "isFirstVisit" flag is read from and removed from the first condition's flags map
		// only, and that map is used for all filters.
		Collection<QuestionnaireCondition> foundConditions = findAvailableConditions(institutionId, conditions);

		Collection<QuestionnaireTemplate> templates = getQuestionnaireTemplates(foundConditions, QuestionnaireGenerationStrategy.ON_DEMAND);

		Map<QuestionnaireCondition, QuestionnaireTemplate> templatesByCondition = groupConditionsAndTemplates(foundConditions, templates);

		Map<String, Collection<Questionnaire>> questionnairesByObjectId = new HashMap<>();

		for (Map.Entry<QuestionnaireCondition, QuestionnaireTemplate> entry : templatesByCondition.entrySet()) {
			Questionnaire questionnaire = createQuestionnaireFromTemplate(institutionId, entry.getValue(), status);
			// Example: two found conditions with type id T each map to a template, so key T ends
			// up with two questionnaires; a null type id becomes a null key, which the HashMap
			// accepts.
			if (questionnairesByObjectId.get(entry.getKey().getAppointmentTypeId()) == null) {
				ArrayList<Questionnaire> list = new ArrayList<>();
				list.add(questionnaire);
				questionnairesByObjectId.put(entry.getKey().getAppointmentTypeId(), list);
			} else {
				questionnairesByObjectId.get(entry.getKey().getAppointmentTypeId()).add(questionnaire);
			}
		}

		return questionnairesByObjectId;
	}

	/**
	 * Creates unsent questionnaires for on-demand generation strategy.
	 */
	public Map<QuestionnaireCondition, Questionnaire> generateAppointmentQuestionnaires(@Nonnull String institutionId, @Nonnull Collection<QuestionnaireCondition> conditions, @Nonnull QuestionnaireStatus status) {
		LifePreconditions.checkNotNull(institutionId, "institutionId must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNullOrEmpty(conditions, "at least one condition must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNull(status, "status of the generated questionnaires must be provided");

		Collection<QuestionnaireCondition> foundConditions = findAvailableConditions(institutionId, conditions);
		Collection<QuestionnaireTemplate> templates = getQuestionnaireTemplates(foundConditions, QuestionnaireGenerationStrategy.ON_DEMAND);
		Map<QuestionnaireCondition, QuestionnaireTemplate> templatesByCondition = groupConditionsAndTemplates(foundConditions, templates);

		Map<QuestionnaireCondition, Questionnaire> result = new HashMap<>();
		for (Map.Entry<QuestionnaireCondition, QuestionnaireTemplate> templateByCondition : templatesByCondition.entrySet()) {
			Questionnaire questionnaire = createQuestionnaireFromTemplate(institutionId, templateByCondition.getValue(), status);
			result.put(templateByCondition.getKey(), questionnaire);
		}
		return result;
	}

	public Collection<Questionnaire> saveQuestionnaires(@Nonnull Collection<Questionnaire> questionnaires, @Nonnull QuestionnaireTriggerType triggerType, @Nonnull String objectId, @Nonnull String patientCgmId) {
		LifePreconditions.checkNotNullOrEmpty(questionnaires,
				"At least one questionnaire must be provided");
		LifePreconditions.checkNotNull(triggerType, "triggerType must be provided in order to save the questionnaires");
		LifePreconditions.checkNotNull(objectId, "objectId must be provided in order to save the questionnaires");
		LifePreconditions.checkNotNull(patientCgmId, "patientCgmId must be provided in order to save the questionnaires");

		// Each questionnaire's patient uid is overwritten with patientCgmId before it is
		// encrypted.
		Collection<QuestionnaireEncrypted> encryptedQuestionnaires = createEncryptedQuestionnaires(questionnaires, patientCgmId);

		Collection<QuestionnaireEncrypted> createdQuestionnaires = this.questionnaireServiceEncrypted.createQuestionnaires(encryptedQuestionnaires, triggerType, objectId);
		// The backend copies are decrypted, so the result reflects what was stored rather than the
		// input objects.
		return QuestionnaireUtils.decryptQuestionnaires(createdQuestionnaires, this.payloadDecryptor, this.shell);
	}

	public Collection<QuestionnaireEncrypted> saveAppointmentsQuestionnaires(@Nonnull Map<String, Collection<Questionnaire>> appointmentIdQuestionnaires, @Nonnull String patientCgmId) {
		LifePreconditions.checkNotNullOrEmpty(appointmentIdQuestionnaires,
				"At least one questionnaire must be provided");
		LifePreconditions.checkNotNull(patientCgmId, "patientCgmId must be provided in order to save the questionnaires");
		// Only patients and practices may save appointment questionnaires; any other user type
		// fails this check.
		LifePreconditions.checkUserType(this.shell.getLoginState().getUserType(), Arrays.asList(UserType.PATIENT, UserType.PRACTICE), "User must be either patient or practice");

		Map<String, Collection<QuestionnaireEncrypted>> encryptedQuestionnairesByAppointment = new HashMap<>();
		for (Map.Entry<String, Collection<Questionnaire>> entry : appointmentIdQuestionnaires.entrySet()) {
			// Each appointment's list is encrypted separately, but everything is sent in a single
			// backend call below.
			Collection<QuestionnaireEncrypted> encryptedQuestionnaires = createEncryptedQuestionnaires(entry.getValue(), patientCgmId);

			encryptedQuestionnairesByAppointment.put(entry.getKey(), encryptedQuestionnaires);
		}

		// Always stored with the APPOINTMENT trigger type, and the encrypted DTOs are returned
		// without decryption.
		return this.questionnaireServiceEncrypted.createAppointmentsQuestionnaires(encryptedQuestionnairesByAppointment, QuestionnaireTriggerType.APPOINTMENT);
	}

	public Map<String, String> findAppointmentIdsByQuestionnaireIds(Collection<String> questionnaireIds) {
		return this.questionnaireServiceEncrypted.findAppointmentIdsByQuestionnaireIds(questionnaireIds);
	}

	/**
	 * Accepted and auto-accepted appointments get their questionnaires assigned, while rejected
	 * ones have the questionnaires for their trigger deleted. Any other status leaves things as
	 * they are.
	 */
	public void assignQuestionnaireTrigger(@Nonnull Appointment appointment) {
		QuestionnaireTrigger trigger = new QuestionnaireTrigger();
		trigger.setType(QuestionnaireTriggerType.APPOINTMENT);
		trigger.setObjectId(appointment.getId());
		if (appointment.getStatus() == AppointmentStatus.ACCEPTED || appointment.getStatus() == AppointmentStatus.AUTO_ACCEPTED) {
			questionnaireServiceEncrypted.assignQuestionnaireTrigger(trigger, appointment.getInstitutionId());
		} else if (appointment.getStatus() == AppointmentStatus.REJECTED) {
			questionnaireServiceEncrypted.deleteQuestionnaires(trigger);
		}
	}

	@Nonnull
	public Collection<QuestionnaireEncrypted> assignQuestionnaires(@Nonnull QuestionnaireTrigger trigger) {
		return this.questionnaireServiceEncrypted.assignQuestionnaires(trigger);
	}

	public byte[] getPartialQuestionnaireAttachmentContent(@Nonnull String messageId, @Nonnull String attachmentId, int from, int to, int totalLength) {
		// The argument order differs from this method's own, and the attachment id is passed last.
		return downloadService.getPartialDocumentContent("Questionnaire", messageId, from, to, totalLength, attachmentId);
	}

	@Nonnull
	public Collection<Questionnaire> getQuestionnairesById(@Nullable String institutionId, @Nonnull Collection<String> questionnaireIds) {
		byte [] pseudo = null;
		// As in getQuestionnaires, only a logged-in patient sends its own pseudonym.
		if (this.shell.getLoginState().getUserType() == UserType.PATIENT) {
			pseudo = this.shell.getPseudonym(DSS_PROJECT);
		}

		Collection<QuestionnaireEncrypted> questionnairesEncrypted = this.questionnaireServiceEncrypted.getQuestionnairesById(institutionId, questionnaireIds, pseudo);
		return QuestionnaireUtils.decryptQuestionnaires(questionnairesEncrypted, this.payloadDecryptor, this.shell);
	}

	@Nonnull
	public Collection<QuestionnaireTrigger> findQuestionnaireTriggerByObjectIds(@Nonnull Collection<String> objectIds) {
		return questionnaireServiceEncrypted.findQuestionnaireTriggerByObjectIds(objectIds);
	}

	public void assignQuestionnairesOnRequestAppointment(@Nonnull QuestionnaireTrigger trigger) {
		// Checked explicitly because the @Nonnull annotation is not enforced at runtime.
		if (trigger == null) {
			throw new BadArgumentException("The trigger should never be null");
		}

		questionnaireServiceEncrypted.assignQuestionnairesOnRequestAppointment(trigger);
	}

	/**
	 * Searches  {@link QuestionnaireTemplate} templates ids matching the given {@link QuestionnaireCondition}
	 *
	 * @param institutionId practice for which we want to search the questionnaire templates
	 * @param condition questionnaire condition that has to match the template's
	 * @return Matching questionnaire templates ids for a given {@link QuestionnaireCondition} which is for a practice
	 */
	public Set<String> findQuestionnaireTemplateIds(@Nonnull String institutionId, @Nonnull QuestionnaireCondition condition) {

		LifePreconditions.checkNotNull(institutionId, "institutionId must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNull(condition, "condition must be provided in order to generate the questionnaires");

		Set<String> templateIds = new HashSet<String>();
		// The flag name is read from the caller's flags and from each found condition's flags, and
		// filtering on it happens here rather than in the backend.
		final String isFirstVisit = "isFirstVisit";
		Boolean isFirstVisitFlag = null;
		if (condition.getFlags() != null && condition.getFlags().containsKey(isFirstVisit)) {
			// Taken out of the caller's map so it is not sent as a filter flag; the caller's
			// condition loses the entry as a side effect.
			isFirstVisitFlag = condition.getFlags().remove(isFirstVisit);
		}
		QuestionnaireConditionFilter filter = new QuestionnaireConditionFilter();
		filter.setInstitutionId(institutionId);
		filter.setPhysicianId(condition.getPhysicianId());
		filter.setAppointmentTypeId(condition.getAppointmentTypeId());
		filter.setAppointmentTypeName(condition.getAppointmentTypeName());
		// The filter receives the caller's flags map without the "isFirstVisit" entry, or null
		// when the condition had no flags.
		filter.setFlags(condition.getFlags());

		Collection<QuestionnaireCondition> conditionsFound = this.shell.getBackendProxyFactory().createProxy("Questionnaire", QuestionnaireConfigService.class).findQuestionnaireConditionsByFilter(filter);
		for (QuestionnaireCondition found : conditionsFound) {
			// if found condition contains isFirstVisit flag and is set as true, add the template if the param is set as true
			Boolean flagFirstVisit = found.getFlags().get(isFirstVisit);
			// A condition marked first-visit-only (true) is kept only when the caller also passed
			// "isFirstVisit" = true; with a caller value of false or none it is skipped.
			if (found.getFlags().containsKey(isFirstVisit) && flagFirstVisit != null && flagFirstVisit) {
				if (isFirstVisitFlag != null && isFirstVisitFlag) {
					templateIds.add(found.getQuestionnaire());
				}
			} else if(!found.getFlags().containsKey(isFirstVisit) || (found.getFlags().containsKey(isFirstVisit) && flagFirstVisit != null && !flagFirstVisit)) { // else if it doesn't contain the flag or the flag is false, then always add template
				templateIds.add(found.getQuestionnaire());
			}
		}
		return templateIds;
	}

	/**
	 * Finds available {@link QuestionnaireCondition} for a practice with flags, physician, and appointment type.
	 *
	 * @param institutionId practice for which we want to search the questionnaire conditions
	 * @param conditions questionnaire conditions to be used in the filter
	 * @return Collection available with the given parameters
	 */
	public Collection<QuestionnaireCondition> findAvailableConditions(@Nonnull String institutionId, @Nonnull Collection<QuestionnaireCondition> conditions) {

		LifePreconditions.checkNotNull(institutionId, "institutionId must be provided in order to generate the questionnaires");
		LifePreconditions.checkNotNullOrEmpty(conditions, "conditions must be provided in order to generate the questionnaires");

		// The flags of the first condition are shared by every filter, so flags on the other
		// conditions are ignored; with an unordered collection the choice of first is up to its
		// iterator.
		final Map<String, Boolean> flags = conditions.iterator().next().getFlags();
		final String isFirstVisit = "isFirstVisit";
		Boolean isFirstVisitFlag = null;
		if (flags != null && flags.containsKey(isFirstVisit)) {
			// The removal changes the first condition's own map; findConditionsForAppointments
			// passes copies, so its caller's flags stay untouched.
			isFirstVisitFlag = flags.remove(isFirstVisit);
		}

		Collection<QuestionnaireConditionFilter> filters = new ArrayList<>();
		for (QuestionnaireCondition condition : conditions ) {
			QuestionnaireConditionFilter filter = new QuestionnaireConditionFilter();
			filter.setInstitutionId(institutionId);
			filter.setPhysicianId(condition.getPhysicianId());
			filter.setAppointmentTypeId(condition.getAppointmentTypeId());
			filter.setAppointmentTypeName(condition.getAppointmentTypeName());
			filter.setFlags(flags);
			filters.add(filter);
		}

		// All filters go to the backend in one call.
		Collection<QuestionnaireCondition> conditionsFound = this.shell.getBackendProxyFactory().createProxy("Questionnaire", QuestionnaireConfigService.class).findQuestionnaireConditionsByFilters(filters);
		return filterFirstVisitConditions(isFirstVisitFlag, conditionsFound);
	}
	@Override
	public void deleteQuestionnairesByFilter(@Nonnull QuestionnaireTriggerFilter filter) {
		LifePreconditions.checkNotNull(filter, "filter object must be provided");
		// At least one of questionnaire ids or object ids must be non-empty, so a filter without
		// any ids is rejected rather than matching everything.
		if (CollectionUtils.isEmpty(filter.getQuestionnaireIds()) && CollectionUtils.isEmpty(filter.getObjectIds())) {
			throw new BadArgumentException("Questionnaire ids or object ids must be provided");
		}

		// A patient must name its pseudonym in the filter; other user types may leave it null.
		if (shell.getLoginState().getUserType() == UserType.PATIENT && filter.getPseudo() == null) {
			throw new BadArgumentException("Pseudo must be set when calling this method as a patient");
		}

		questionnaireServiceEncrypted.deleteQuestionnairesByFilter(filter);
	}

	@Nullable
	public Collection<QuestionnaireTrigger> reassignObjectToTriggers(@Nonnull String oldObjectId, @Nonnull String newObjectId, @Nonnull QuestionnaireTriggerType type, @Nonnull byte[] pseudo) {
		LifePreconditions.checkNotNullOrEmpty(oldObjectId, "oldObjectId must be provided");
		LifePreconditions.checkNotNullOrEmpty(newObjectId, "newObjectId must be provided");
		LifePreconditions.checkNotNullOrEmpty(type, "type must be provided");
		LifePreconditions.checkNotNullOrEmpty(pseudo, "pseudo must be provided");
		// Restricted to patients, after the argument checks have passed.
		LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PATIENT, "This method should only be called by a patient.");

		return questionnaireServiceEncrypted.reassignObjectToTriggers(oldObjectId, newObjectId, type, pseudo);
	}

	@Nullable
	@Override
	public Collection<QuestionnaireTrigger> reassignObjectsToTriggers(@Nonnull Map<String, String> idsToReassign, @Nonnull QuestionnaireTriggerType type, @Nonnull byte[] pseudo) {
		LifePreconditions.checkNotNullOrEmpty(idsToReassign, "idsToReassign must be provided");
		LifePreconditions.checkNotNullOrEmpty(type, "type must be provided");
		LifePreconditions.checkNotNullOrEmpty(pseudo, "pseudo must be provided");
		// Same checks as reassignObjectToTriggers, applied to a whole map of old-to-new object ids
		// in one call.
		LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PATIENT, "This method should only be called by a patient.");

		return questionnaireServiceEncrypted.reassignObjectsToTriggers(idsToReassign, type, pseudo);
	}

	@Override
	public String getServiceName() {
		return "LegacyQuestionnaireService";
	}

	private Collection<QuestionnaireCondition> findConditionsForAppointments(
			String institutionId, Collection<Appointment> newAppointments, Map<String, Boolean> flags) {

		// Builds one search condition per appointment, then runs all of them through
		// findAvailableConditions in one backend query.
		Collection<QuestionnaireCondition> conditions = new ArrayList<>();
		for (Appointment newAppointment : newAppointments) {
			QuestionnaireCondition condition = new QuestionnaireCondition();
			if (flags == null) {
				condition.setFlags(new HashMap<>());
			} else {
				// Each condition gets its own copy of the flags, so removing "isFirstVisit"
				// downstream never changes the caller's map.
				condition.setFlags(new HashMap<>(flags));
			}
			// The internal type id is preferred; the external one is used only when the internal
			// one is null.
			if (newAppointment.getTypeId() == null) {
				condition.setAppointmentTypeId(newAppointment.getTypeExId());
			} else {
				condition.setAppointmentTypeId(newAppointment.getTypeId());
			}
			// The physician id falls back to the external id in the same way as the type id.
			if (newAppointment.getPhysicianId() == null) {
				condition.setPhysicianId(newAppointment.getPhysicianExId());
			} else {
				condition.setPhysicianId(newAppointment.getPhysicianId());
			}
			condition.setAppointmentTypeName(newAppointment.getType());

			conditions.add(condition);
		}
		return findAvailableConditions(institutionId, conditions);
	}

	/**
	 * Pairs each found condition with the template whose id equals the condition's questionnaire
	 * id, holding at most one template per condition. Conditions that compare equal under their
	 * own equals and hashCode collapse into one entry.
	 */
	private Map<QuestionnaireCondition, QuestionnaireTemplate> groupConditionsAndTemplates(Collection<QuestionnaireCondition> foundConditions, Collection<QuestionnaireTemplate> templates) {
		Map<QuestionnaireCondition, QuestionnaireTemplate> templatesByCondition = new HashMap<>();
		for (QuestionnaireCondition foundCondition : foundConditions) {
			for (QuestionnaireTemplate template : templates) {
				if (foundCondition.getQuestionnaire().equals(template.getId())) {
					// If several templates share an id, the last one in iteration order wins.
					templatesByCondition.put(foundCondition, template);
				}
			}
		}
		return templatesByCondition;
	}

	/**
	 * Two match rules apply. An appointment matches when the condition has a non-empty type id
	 * equal to the appointment's type id or external type id. It also matches when the type names
	 * are equal and the condition's physician id equals the appointment's physician id or external
	 * physician id.
	 */
	private Collection<Appointment> getAppointmentForCondition(Collection<Appointment> appointments, QuestionnaireCondition condition){
		Collection<Appointment> result = new ArrayList<>();
		for(Appointment appointment : appointments){

			// match by appointment type id first, otherwise by type name and physician
			if(StringUtils.isNotEmpty(condition.getAppointmentTypeId()) && (StringUtils.equals(appointment.getTypeId(), condition.getAppointmentTypeId()) || StringUtils.equals(appointment.getTypeExId(), condition.getAppointmentTypeId()))){
				result.add(appointment);
				// An appointment already matched by type id is not checked again, so it is added
				// at most once.
				continue;
			}

			// A condition whose type id is set but does not match still reaches this rule.
			// Example: condition {type id "X", name "Checkup", physician "P1"} and appointment
			// {type id "Y", type "Checkup", physician ex-id "P1"} match here.
			if(StringUtils.equals(appointment.getType(), condition.getAppointmentTypeName()) && (StringUtils.equals(appointment.getPhysicianId(), condition.getPhysicianId()) || StringUtils.equals(appointment.getPhysicianExId(), condition.getPhysicianId()))){
				result.add(appointment);
			}

		}
		return result;
	}

	private Collection<QuestionnaireTemplate> getQuestionnaireTemplates(Collection<QuestionnaireCondition> foundConditions, QuestionnaireGenerationStrategy generationStrategy) {
		// Distinct template ids are collected, so several conditions pointing at one template
		// cause a single lookup.
		Set<String> templateIds = new HashSet<>();
		Collection<QuestionnaireTemplate> templates = new ArrayList<>();
		for (QuestionnaireCondition foundCondition : foundConditions) {
			templateIds.add(foundCondition.getQuestionnaire());
		}

		// When no condition was found, no backend call is made and an empty collection is
		// returned.
		if (!templateIds.isEmpty()) {
			QuestionnaireTemplateFilter filter = new QuestionnaireTemplateFilter();
			filter.setIds(templateIds);
			filter.setQuestionnaireGenerationStrategy(generationStrategy);

			templates = this.shell.getBackendProxyFactory().createProxy("Questionnaire", QuestionnaireConfigService.class).getTemplatesByFilter(filter);
		}

		// A null result from the backend becomes an empty collection, so callers can iterate
		// without checks.
		return CollectionUtils.emptyIfNull(templates);
	}

	/**
	 * @return a filtered result only with first visit active (true) or all non first visit conditions
	 */
	@Nonnull
	private Collection<QuestionnaireCondition> filterFirstVisitConditions(@Nullable Boolean isFirstVisitFlag, @Nonnull Collection<QuestionnaireCondition> conditionsFound) {
		Collection<QuestionnaireCondition> results =  new ArrayList<QuestionnaireCondition>();
		final String isFirstVisit = "isFirstVisit";
		for (QuestionnaireCondition found : conditionsFound) {
			// if found condition contains isFirstVisit flag and is set as true, add the template if the param is set as true
			Boolean flagFirstVisit = found.getFlags().get(isFirstVisit);
			if (flagFirstVisit != null && flagFirstVisit) {
				if (isFirstVisitFlag != null && isFirstVisitFlag) {
					results.add(found);
				} // Otherwise the template addressed is for the first appointment only, and so, we must ignore it since is not the first appointment
			} else { // else if it doesn't contain the flag or the flag is false(required to addressed first appointment), then always add template
				results.add(found);
			}
		}
		return CollectionUtils.emptyIfNull(results);
	}

	/**
	 * Encrypts questionnaires for one patient; it changes the given objects, and that change is
	 * visible to callers after the call.
	 */
	private Collection<QuestionnaireEncrypted> createEncryptedQuestionnaires(@Nonnull Collection<Questionnaire> questionnaires, @Nonnull String patientCgmId) {
		LifePreconditions.checkNotNullOrEmpty(questionnaires, "At least one questionnaire must be provided for the encryption.");
		LifePreconditions.checkNotNull(patientCgmId, "patientCgmId must be provided in order to encrypt the questionnaires.");

		Collection<QuestionnaireEncrypted> encryptedQuestionnaires = new ArrayList<>();
		for (Questionnaire questionnaire : questionnaires) {
			// Any patient uid already on the questionnaire, such as the login participant id set
			// by createQuestionnaireFromTemplate, is replaced by patientCgmId.
			questionnaire.setPatientUid(patientCgmId);

			QuestionnaireEncrypted encrypted = new QuestionnaireEncrypted();
			// Status and feature type are copied onto the DTO before the encryption helper fills
			// in the rest.
			encrypted.setStatus(questionnaire.getStatus());
			encrypted.setFeatureType(questionnaire.getFeatureType());

			encryptedQuestionnaires.add(QuestionnaireUtils.encryptQuestionnaire(questionnaire, encrypted, patientCgmId, this.payloadDecryptor, this.shell));
		}

		return CollectionUtils.emptyIfNull(encryptedQuestionnaires);
	}
}
