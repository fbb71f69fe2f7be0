/*
 * Runs appointment chains against the platform chain service. A caller requests a new chain for a
 * broked patient, an ad hoc user's patient or the logged-in user; a practice confirms, declines,
 * creates or adjusts chained appointments; and a patient replaces appointments of existing chains
 * with new proposals. The practice entry points hand the whole call to the practice group parent
 * shell when the calendar is shared. Each internal variant follows the same path: build or encrypt
 * the requests, call the platform, then decrypt and match each returned appointment. After that it
 * stores reminders, works out questionnaires and prepares and sends mails. The shell supplies
 * login state, services, storage and crypto, while the payload decryptor and legacy detector are
 * shared by every call on the instance.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appointment.AppointmentMailSender;
import com.jalmenex.life.appointment.AppointmentQuestionnaireUtils;
import com.jalmenex.life.appointment.AppointmentUtils;
import com.jalmenex.life.appointment.PatientAppointmentFeatureMapping;
import com.jalmenex.life.appointment.api.AppointmentConfigService;
import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.AppointmentRequest;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.appointment.dto.Calendar;
import com.jalmenex.life.appointment.dto.ChainedAppointmentProposal;
import com.jalmenex.life.appointment.dto.RequestAppointmentResponse;
import com.jalmenex.life.appointment.dto.appointmenttypechain.AppointmentChainResponseResult;
import com.jalmenex.life.appointment.dto.appointmenttypechain.RequestAppointmentChainResponse;
import com.jalmenex.life.appointment.helper.BooleanHelper;
import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.client.data.appointment.AdjustAppointmentChainRequest;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.AppointmentRequestPair;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.client.data.appointment.RequestAppointmentChain;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.MailPreparer;
import com.jalmenex.life.client.util.MappingHelper;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.legacy.LegacyAppointment;
import com.jalmenex.life.client.util.legacy.detectors.AppointmentLegacyDetector;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.messaging.api.MessagingService;
import com.jalmenex.life.messaging.dto.Message;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;
import com.jalmenex.life.practice.PracticeGroupShellUtil;
import com.jalmenex.life.questionnaire.dto.QuestionnaireStatus;
import com.jalmenex.life.shared.cdm.Patient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppointmentChainServiceImpl implements AppointmentChainService {

	/**
	 * Returns a fixed service name that does not depend on any state of the instance.
	 */
	@Override
	public String getServiceName() {
		return "AppointmentChainService";
	}
	/**
	 * Remote platform counterpart; it receives the prepared requests or encrypted appointments and
	 * returns encrypted results per chain together with an optional message template.
	 */
	private final com.jalmenex.life.appointment.api.AppointmentChainService platformAppointmentChainService;
	/**
	 * Source of login state, user type, appointment storage, crypto, notification and patient
	 * services, and of the practice group parent shell used for delegation.
	 */
	private final Shell shell;
	/**
	 * Built once from a Catalogs proxy and handed to every decryption and reminder storage call so
	 * stored payloads can be read.
	 */
	private final AppointmentLegacyDetector appointmentDetector;
	/**
	 * Maps DTOs onto domain objects in place and decrypts payloads; one instance is reused by all
	 * methods.
	 */
	private final PayloadDecryptor payloadDecryptor;
	private final MailPreparer mailPreparer;
	private final AppointmentMailSender appointmentMailSender;
	private final MessagingService backendMessagingService;
	private static final Logger LOG = LoggerFactory.getLogger(AppointmentChainServiceImpl.class);

	/**
	 * The catalog and messaging proxies are created once here from the shell's backend proxy
	 * factory, so the shell must already be able to create proxies when the service is built.
	 */
	public AppointmentChainServiceImpl(final com.jalmenex.life.appointment.api.AppointmentChainService platformAppointmentChainService,
									   final Shell shell,
									   final AppointmentMailSender appointmentMailSender) {
		this.shell = shell;
		this.platformAppointmentChainService = platformAppointmentChainService;
		appointmentDetector = new AppointmentLegacyDetector(
				shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class));
		payloadDecryptor = new PayloadDecryptor();
		mailPreparer = new MailPreparer(shell);
		this.appointmentMailSender = appointmentMailSender;
		backendMessagingService = shell.getBackendProxyFactory().createProxy("Messaging", MessagingService.class);
	}

	/**
	 * This method validates the request and initiates the request of the appointment chain at the platform.
	 * If a message template is returned and the patient is known, a request mail is sent.
	 *
	 * @param requestAppointmentChain the request appointment chain containing the appointments and their specific details
	 * @return a collection of appointments
	 */
	@Nonnull
	public Collection<Appointment> requestAppointmentsChain(@Nonnull final RequestAppointmentChain requestAppointmentChain) {
		// Rejects a missing request, missing institution config and an empty proposal list before
		// any patient data is read.
		LifePreconditions.checkNotNullOrEmpty(requestAppointmentChain, "requestAppointmentChain must be provided for for requestAppointmentsChain.");
		LifePreconditions.checkNotNullOrEmpty(requestAppointmentChain.getInstitutionConfig(), "institutionConfig must be provided for requestAppointmentsChain.");
		LifePreconditions.checkNotNullOrEmpty(requestAppointmentChain.getProposals(), "at least one proposal must be provided for requestAppointmentsChain.");

		// Data sharing consent is checked against the broked patient and broker's patient id
		// before the patient is resolved or any request is built.
		AppointmentUtils.checkUserDataSharing(shell, requestAppointmentChain.getBrokedPatient(), requestAppointmentChain.getBrokersPatientId(), requestAppointmentChain.getPatientAgreeDataSharing());

		final String cgmId;
		final Profile profile;
		final Patient patient;

		if (requestAppointmentChain.getBrokedPatient() != null) {
			final Patient brokedPatientCopy = new Patient();
			payloadDecryptor.mapDtoToDco(requestAppointmentChain.getBrokedPatient(), brokedPatientCopy);
			requestAppointmentChain.setBrokedPatient(brokedPatientCopy);
			cgmId = requestAppointmentChain.getBrokedPatient().getCgmId();
			profile = MappingHelper.map(requestAppointmentChain.getBrokedPatient().getPersonalData());
			patient = requestAppointmentChain.getBrokedPatient();
		} else if (shell.getLoginState().getUserType() == UserType.ADHOC) {
			// An ad hoc user has no profile of their own, so the patient is taken from the first
			// ad hoc appointment; this needs at least one such appointment, since next() on an
			// empty iterator throws NoSuchElementException.
			final Appointment oldAppointment = shell.getAppointmentService().getAdHocAppointments().iterator().next();
			patient = oldAppointment.getPatient();
			profile = MappingHelper.map(patient.getPersonalData());
			cgmId = patient.getCgmId();
		} else {
			// The default path builds the patient from the logged-in participant, including
			// insurance data mapped from the profile.
			profile = shell.getLoginState().getProfile();
			cgmId = shell.getLoginState().getParticipantId();
			patient = new Patient();
			patient.setCgmId(cgmId);
			patient.setCgmNumber(shell.getLoginState().getParticipantNumber());
			patient.setPersonalData(shell.getLoginState().getPersonalData());

			patient.setInsuranceData(AppointmentUtils
					.mapInsuranceData(profile.getInsuranceData()));
		}
		// Insurance data is checked against the institution config for the resolved patient, or
		// the third person when one is given, before any request leaves the client.
		AppointmentUtils.checkInsuranceData(requestAppointmentChain.getInstitutionConfig(),
				requestAppointmentChain.getThirdPerson(), patient);

		// The profile check for request mails runs only when a patient id exists, matching the
		// mail condition at the end of the method.
		if (StringUtils.isNotBlank(cgmId)) {
			AppointmentUtils.checkProfileForAppointmentRequestMails(profile, cgmId);
		}

		/* data from the request appointment chain are being extracted so that they can be sent to platform */
		final Collection<AppointmentRequestPair> requestPairs = AppointmentUtils.prepareAppointmentRequests(requestAppointmentChain.getInstitutionConfig(),
				requestAppointmentChain.getProposals(), patient, requestAppointmentChain.getNote(),
				requestAppointmentChain.getReminders(), requestAppointmentChain.getThirdPerson(), payloadDecryptor, null, requestAppointmentChain.getPatientAgreeDataSharing(), shell, appointmentDetector, 0);
		// Only the request halves of the pairs go to the platform; the pairs are kept so each
		// response can be matched back to its local appointment by request id.
		final List<AppointmentRequest> appointmentRequests = new ArrayList<>(requestPairs.size());

		for (final AppointmentRequestPair requestPair : requestPairs) {
			appointmentRequests.add(requestPair.getAppointmentRequest());
		}

		/* send the validated request chain to the platform */
		final RequestAppointmentChainResponse requestAppointmentChainResponse = platformAppointmentChainService.requestAppointmentsChain(appointmentRequests);
		final Collection<RequestAppointmentResponse> responses = requestAppointmentChainResponse.getRequestedAppointments();
		final List<Appointment> appointmentsWithQuestionnaires = new ArrayList<>();
		final Collection<Appointment> appointments = new ArrayList<>();
		final Collection<Pair<Appointment, Appointment>> originalAdjustedAppointments = new ArrayList<>();

		// Each response is matched to the first pair with the same request id; a response without
		// a matching pair yields no appointment and is left out of the result and of the
		// questionnaire and mail steps.
		for (final RequestAppointmentResponse response : responses) {
			final AppointmentEncrypted appointmentEncrypted = response.getAppointmentEncrypted();
			Appointment appointment = null;
			AppointmentRequestPair requestPair = null;
			for (final AppointmentRequestPair current : requestPairs) {
				if (current.getAppointmentRequest().getRequestId() == response.getRequestId()) {
					requestPair = current;
					break;
				}
			}
			if (requestPair != null) {
				appointment = requestPair.getAppointment();
				// The decrypted response data is mapped onto the pair's own appointment object in
				// place, so that object becomes the returned appointment.
				payloadDecryptor.mapDtoToDco(appointmentEncrypted, appointment, null);
			}
			if (appointment != null) {
				// Create practice todos
				AppointmentUtils.practiceCreateAppointmentTodos(shell, requestAppointmentChain.getBrokedPatient(), response);
				AppointmentUtils.practiceCreatePseudonymAccessTodo(shell, requestAppointmentChain.getBrokedPatient(), response);

				// Reminders are stored only when the platform auto-accepted the appointment and
				// the caller is a patient; the stored appointment returned by storage replaces the
				// local one.
				if (appointment.getStatus() == AppointmentStatus.AUTO_ACCEPTED && UserType.PATIENT == shell.getLoginState().getUserType()) {
					appointment = shell.getAppointmentStorage().storeRemindersForAppointment(appointment, null, payloadDecryptor, appointmentDetector);
				}

				appointments.add(appointment);
				// New requests have no earlier version, so the original half of each pair is null.
				originalAdjustedAppointments.add(new Pair<>(appointment, null));
			}
		}

		if (shell.getLoginState().getParticipantId() != null && UserType.PATIENT == shell.getLoginState().getUserType()) {
			// The status of the first matched appointment picks the questionnaire status for the
			// whole chain, ASSIGNED if auto-accepted and NEW otherwise; with no matched
			// appointment next() would throw NoSuchElementException.
			final QuestionnaireStatus questionnaireStatus = appointments.iterator().next().getStatus() == AppointmentStatus.AUTO_ACCEPTED ? QuestionnaireStatus.ASSIGNED : QuestionnaireStatus.NEW;
			appointmentsWithQuestionnaires.addAll(AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(shell, requestAppointmentChain.getFlags(), originalAdjustedAppointments, questionnaireStatus));
		}

		// The request mail needs both a patient id and a template returned by the platform; it
		// goes to the resolved patient's personal data and lists all matched appointments and
		// their questionnaires.
		if (StringUtils.isNotBlank(cgmId) && requestAppointmentChainResponse.getMessageTemplate() != null) {
			final Message message = mailPreparer.prepareAppointmentChainMail(requestAppointmentChainResponse.getMessageTemplate(), new ArrayList<>(appointments), appointmentsWithQuestionnaires);
			appointmentMailSender.sendAppointmentRequestMail(patient.getPersonalData(), requestAppointmentChainResponse.getMessageTemplate(), cgmId, message);
		}

		return appointments;
	}

	/**
	 * Use this method to confirm/confirm for documents/decline appointments.
	 * <p/>
	 * This method should only be called by a practice, otherwise an exception will be thrown.
	 *
	 * @param appointments    appointments of the chain which must be either "confirmed" or "confirmed_for_documents"
	 * @param status          new status (must either be "confirmed" or "confirmed_for_documents")
	 * @param skipNotification do not send notification if true
	 */
	@Override
	@Nonnull
	public Collection<Appointment> processChainedAppointments(@Nonnull final Collection<Appointment> appointments, @Nonnull final AppointmentStatus status, boolean skipNotification) {
		// Checks run in order: practice user type, then a non-empty appointment list, then a
		// status.
		LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
		LifePreconditions.checkNotNullOrEmpty(appointments, "at least one appointment must be provided from the chain for processChainAppointment.");
		LifePreconditions.checkNotNullOrEmpty(status, "status must be provided for processChainAppointment.");

		// With a shared calendar in a practice group child, the parent shell's chain service
		// handles the whole call and its result is returned unchanged.
		if (PracticeGroupShellUtil.isPracticeGroupChildAndParentWithSharedCalendar(shell)) {
			return shell.getPracticeGroupParentShell().getAppointmentChainService().processChainedAppointments(appointments, status, skipNotification);
		}

		return processChainedAppointmentsInternal(appointments, status, skipNotification);
	}

	private Collection<Appointment> processChainedAppointmentsInternal(final Collection<Appointment> appointments, final AppointmentStatus status, boolean skipNotification) {
		// The stored versions are loaded by the ids of the given appointments, and their reminders
		// are captured before the status change so they can be removed after the platform call.
		Collection<Appointment> originalAppointments = AppointmentUtils.loadOriginalAppointments(shell, appointments, AppointmentUtils.getAppointmentIds(appointments));
		final List<Reminder> existingReminders = AppointmentUtils.getExistingReminders(originalAppointments);

		// The new status is applied to the loaded originals; these updated originals, not the
		// caller's objects, are encrypted and sent.
		originalAppointments = AppointmentUtils.processOriginalAppointment(shell, appointments, originalAppointments, status);

		final Collection<AppointmentEncrypted> encryptedAppointments = shell.getAppointmentCryptoService().encryptAppointments(originalAppointments, false, true, null);
		final Collection<AppointmentChainResponseResult> appointmentChainResults = platformAppointmentChainService.processChainedAppointments(encryptedAppointments, skipNotification);
		// Results are collected per chain in the order the platform returns chains, so the result
		// order can differ from the input order.
		final Collection<Appointment> result = new ArrayList<>(appointments.size());
		final List<Message> messageCollection = new ArrayList<>();
		final PatientAppointmentFeatureMapping patientAppointmentFeatureMapping = new PatientAppointmentFeatureMapping();
		for (final AppointmentChainResponseResult appointmentChainResult : appointmentChainResults) {
			Collection<Appointment> chainAppointments = new ArrayList<>();
			List<Appointment> appointmentsWithQuestionnaires = new ArrayList<>();
			for (final AppointmentEncrypted appointmentEncrypted : appointmentChainResult.getAppointmentsEncrypted()) {
				Appointment storedAppointment = shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentEncrypted, appointmentDetector, payloadDecryptor);

				if (storedAppointment == null) {
					// A returned appointment that cannot be decrypted aborts the whole call before
					// reminders are deleted or any mail is sent.
					throw new BadStateException(String.format("Appointment with id %s could not be processed", appointmentEncrypted.getId()));
				}

				// Reminders are stored for appointments without a broker, or for brokered
				// appointments whose patient has a patient id; other brokered appointments are
				// returned as decrypted.
				final boolean sendMails = StringUtils.isEmpty(storedAppointment.getBrokerId()) || (storedAppointment.getPatient() != null && StringUtils.isNotEmpty(storedAppointment.getPatient().getCgmId()));
				if (sendMails) {
					storedAppointment = shell.getAppointmentStorage().storeRemindersForAppointment(storedAppointment, null, payloadDecryptor, appointmentDetector);
				}

				chainAppointments.add(storedAppointment);
			}

			// The appointment feature of the first appointment's patient decides questionnaire
			// processing for the entire chain.
			Boolean hasAppointmentFeature = patientAppointmentFeatureMapping.hasAppointmentFeature(chainAppointments.iterator().next().getPatient(), shell);

			if (hasAppointmentFeature) {
				appointmentsWithQuestionnaires = AppointmentQuestionnaireUtils.processQuestionnaireForAppointments(shell, chainAppointments);
			}

			// One message is prepared per chain that has a template, unless notification is
			// skipped; messages are only collected here.
			if (!skipNotification && appointmentChainResult.getMessageTemplate() != null) {
				final Message message = mailPreparer.prepareAppointmentChainMail(appointmentChainResult.getMessageTemplate(), new ArrayList<>(chainAppointments), appointmentsWithQuestionnaires);
				messageCollection.add(message);
			}

			result.addAll(chainAppointments);
		}

		// Old reminders are deleted only after every chain was processed and new reminders were
		// stored, so a failure earlier leaves them in place.
		shell.getAppointmentNotificationService().deleteNotifications(existingReminders);
		// All chain mails are sent together at the end, so no mail goes out if any chain fails to
		// decrypt.
		appointmentMailSender.sendMessages(messageCollection);

		return result;
	}

	/**
	 * Use this method to create the actual appointments from a proposed chain (which has been requested by a practice).
	 * <p/>
	 * This method should only be called by a practice, otherwise an exception will be thrown.
	 *
	 * @param appointments           the appointments of the chain to create
	 * @param notifyPatient          whether to notify the patient
	 * @param forceKeepPatientData   set it to true if the patient data should be kept from the appointment dto,
	 *                               false otherwise
	 * @return list of CDM appointments
	 */
	@Nonnull
	@Override
	public Collection<Appointment> createChainedAppointments(@Nonnull final Collection<Appointment> appointments, final boolean notifyPatient, final boolean forceKeepPatientData) {
		// Only practices may create chains, and at least one appointment is required.
		LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
		LifePreconditions.checkNotNullOrEmpty(appointments, "at least one appointment must be provided from the chain for createChainedAppointments.");

		// With a shared calendar in a practice group child, creation runs entirely through the
		// parent shell's chain service.
		if (PracticeGroupShellUtil.isPracticeGroupChildAndParentWithSharedCalendar(shell)) {
			final Shell practiceGroupParentShell = shell.getPracticeGroupParentShell();
			return practiceGroupParentShell.getAppointmentChainService().createChainedAppointments(appointments, notifyPatient, forceKeepPatientData);
		}

		return createChainedAppointmentsInternal(appointments, notifyPatient, forceKeepPatientData);
	}

	@Nonnull
	private Collection<Appointment> createChainedAppointmentsInternal(@Nonnull Collection<Appointment> appointments, final boolean notifyPatient, final boolean forceKeepPatientData) {
		final Collection<Appointment> result = new ArrayList<>(appointments.size());
		// Notification ids are set up first, and the returned collection replaces the parameter
		// for the rest of the method.
		appointments = AppointmentUtils.setUpAppointmentNotificationIds(shell, appointments);
		// The appointments are prepared and encrypted for creation; forceKeepPatientData controls
		// whether patient data from the given appointments is kept.
		final Collection<AppointmentEncrypted> appointmentsToBeCreated = AppointmentUtils.prepareAppointmentsToBeCreated(shell, appointments, forceKeepPatientData, true);
		final Collection<AppointmentChainResponseResult> chainedAppointments = platformAppointmentChainService.createChainedAppointments(appointmentsToBeCreated);
		final List<Message> messageCollection = new ArrayList<>();
		final Collection<Pair<Appointment, Appointment>> originalAdjustedAppointments = new ArrayList<>();
		// The decrypted appointments are kept per chain result so mails can be built after
		// questionnaires are known for all chains; HashMap iteration means mail order need not
		// follow chain order.
		final Map<AppointmentChainResponseResult, Collection<Appointment>> decryptedAppointmentsByChains = new HashMap<>();

		for (final AppointmentChainResponseResult chainResponseResult : chainedAppointments) {
			final Collection<Appointment> chainAppointments = new ArrayList<>();
			for (final AppointmentEncrypted storedEncrypted : chainResponseResult.getAppointmentsEncrypted()) {
				final Appointment storedAppointment = shell.getAppointmentCryptoService().getDecryptedAppointment(storedEncrypted, appointmentDetector, payloadDecryptor);
				if (storedAppointment == null) {
					throw new BadStateException(String.format("Appointment with id %s could not be processed", storedEncrypted.getId()));
				}
				// Created appointments have no earlier version, so each pair carries null as the
				// original.
				originalAdjustedAppointments.add(new Pair<>(storedAppointment, null));

				if (storedAppointment.getPatient() != null && StringUtils.isNotEmpty(storedAppointment.getPatient().getCgmId()) && storedEncrypted.getPseudo() == null) {
					final Pair<String, String> todoPair = new Pair<>(storedAppointment.getPatient().getCgmId(), storedAppointment.getId());
					shell.getPatientService().createAppointmentTodos(Collections.singleton(todoPair));
				}

				// Reminder storage runs only when the created appointment has reminders; otherwise
				// the decrypted appointment is returned as is.
				if (CollectionUtils.isNotEmpty(storedAppointment.getReminders())) {
					chainAppointments.add(shell.getAppointmentStorage().storeRemindersForAppointment(storedAppointment, null, payloadDecryptor, appointmentDetector));
				} else {
					chainAppointments.add(storedAppointment);
				}
			}

			decryptedAppointmentsByChains.put(chainResponseResult, chainAppointments);
			result.addAll(chainAppointments);
		}

		// Questionnaires are computed once for all created appointments, with the first visit flag
		// set and status ASSIGNED.
		Collection<Appointment> appointmentsWithQuestionnaires = AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(shell, Collections.singletonMap("isFirstVisit", true), originalAdjustedAppointments, QuestionnaireStatus.ASSIGNED);

		for (final Map.Entry<AppointmentChainResponseResult, Collection<Appointment>> entry : decryptedAppointmentsByChains.entrySet()) {
			// Mails go out only when the practice asked to notify the patient and the chain result
			// carries a template.
			if (notifyPatient && entry.getKey().getMessageTemplate() != null) {
				// Each chain's mail receives only the questionnaire appointments that
				// CollectionUtils.intersection finds among that chain's own appointments.
				final Message message = mailPreparer.prepareAppointmentChainMail(entry.getKey().getMessageTemplate(), new ArrayList<>(entry.getValue()), new ArrayList<>(CollectionUtils.intersection(appointmentsWithQuestionnaires, entry.getValue())));
				messageCollection.add(message);
			}
		}

		// All collected mails are sent in one call once every chain has been decrypted and stored.
		appointmentMailSender.sendMessages(messageCollection);

		return result;
	}

	/**
	 * This method will validate the appointments requests and delegates the adjustment to the given appointments
	 * to the platform. Appointments that were withdrawn will be cancelled.
	 * <p/>
	 * This method should only be called by a practice, otherwise an exception will be thrown.
	 *
	 * @param inputAppointments  the adjusted appointments, each must have its chainGroupId
	 * @param skipNotification   do not send notification if true
	 * @return collection of appointment for the chain from the perspective of the practice
	 */
	@Override
	public Collection<Appointment> adjustChainedAppointmentsPractice(@Nonnull final Collection<Appointment> inputAppointments, boolean skipNotification) {
		// Only practices may adjust chains through this method, and the input must not be empty.
		LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PRACTICE, "This method should only be called by a practice.");
		LifePreconditions.checkNotNullOrEmpty(inputAppointments, "at least one appointment must be provided from the chain for adjustChainedAppointmentsPractice.");

		// With a shared calendar in a practice group child, the adjustment runs entirely through
		// the parent shell's chain service.
		if (PracticeGroupShellUtil.isPracticeGroupChildAndParentWithSharedCalendar(shell)) {
			final Shell practiceGroupParentShell = shell.getPracticeGroupParentShell();
			return practiceGroupParentShell.getAppointmentChainService().adjustChainedAppointmentsPractice(inputAppointments, skipNotification);
		}
		return adjustChainedAppointmentsPracticeInternal(inputAppointments, skipNotification);
	}

	private Collection<Appointment> adjustChainedAppointmentsPracticeInternal(final Collection<Appointment> inputAppointments, boolean skipNotification) {
		// Input appointments are grouped by chain group id so the mail decision can be made per
		// chain.
		final Map<String, Set<Appointment>> inputAppointmentsByChainGroupId = new HashMap<>();
		final Set<String> appointmentIds = new HashSet<>();
		final Map<String, Appointment> originalAppointmentById = new HashMap<>();
		final Collection<Appointment> adjustedAppointments = new ArrayList<>();
		final Map<String, AppointmentChangeType> changeTypeMap = new HashMap<>();
		final List<Message> messageCollection = new ArrayList<>();

		// Notification ids are set up first; the returned collection is the one grouped, looked up
		// and sized below.
		final Collection<Appointment> chainGroupAppointments = AppointmentUtils.setUpAppointmentNotificationIds(shell, inputAppointments);

		for (final Appointment inputAppointment : chainGroupAppointments) {
			// Every input appointment must carry a chain group id, otherwise the call fails before
			// anything is loaded.
			LifePreconditions.checkNotNullOrEmpty(inputAppointment.getChainGroupId(), "chainGroupId must be provided for adjustChainedAppointmentsPractice.");
			appointmentIds.add(inputAppointment.getId());
			if (inputAppointmentsByChainGroupId.get(inputAppointment.getChainGroupId()) == null) {
				inputAppointmentsByChainGroupId.put(inputAppointment.getChainGroupId(), new HashSet<>());
			}
			inputAppointmentsByChainGroupId.get(inputAppointment.getChainGroupId()).add(inputAppointment);
		}

		// The stored versions are loaded once and indexed by id for comparison with each input.
		final Collection<Appointment> originalAppointments = AppointmentUtils.loadOriginalAppointments(shell, chainGroupAppointments, appointmentIds);
		for (final Appointment originalAppointment : originalAppointments) {
			originalAppointmentById.put(originalAppointment.getId(), originalAppointment);
		}

		// Stays false only if every original in the call is withdrawn; the platform is then told
		// to skip notification even when the caller did not ask for it.
		boolean generateNotification = false;
		final Map<String, Boolean> chainIdSendMailMap = new HashMap<>();
		final Collection<Pair<Appointment, Appointment>> originalAdjustedAppointments = new ArrayList<>();
		final Map<String, Set<AppointmentChangeType>> changeTypesForAppointmentIds = new HashMap<>();

		for (final Map.Entry<String, Set<Appointment>> chainGroupIdWithAppointments : inputAppointmentsByChainGroupId.entrySet()) {
			for (final Appointment input : chainGroupIdWithAppointments.getValue()) {
				final Appointment original = originalAppointmentById.get(input.getId());

				// Control before actually adjusting
				final Appointment toAdjust = AppointmentUtils.getAppointmentJsonMapper(original);
				// The status of the stored original is validated before it is compared or changed.
				AppointmentUtils.validateAppointmentStatus(original);

				// Based on old and new appointment determine what kind of changes was made
				final Set<AppointmentChangeType> change = AppointmentUtils.updateAppointmentChangeType(toAdjust, input, shell);

				// The mail flag for this appointment's chain is updated before any status on the
				// working appointment is changed.
				populateMapChainIdSendMail(chainIdSendMailMap, input, original, toAdjust, change);

				// A withdrawn original is turned into a cancellation; when changes exist and the
				// input carries a status, that input status replaces CANCELLED below.
				if (original.getStatus() == AppointmentStatus.WITHDRAWN) {
					toAdjust.setStatus(AppointmentStatus.CANCELLED);
				} else {
					generateNotification = true;
				}

				// Only appointments with at least one change are sent to the platform; unchanged
				// ones are still paired for the questionnaire step.
				if (!change.isEmpty()) {
					if (input.getStatus() != null) {
						toAdjust.setStatus(input.getStatus());
					}
					if (input.getOnboardingStatus() != null) {
						toAdjust.setOnboardingStatus(input.getOnboardingStatus());
					}
					// On a reminder change the input's reminders replace the old ones, and an
					// input without reminders clears them with an empty list.
					if (change.contains(AppointmentChangeType.REMINDER_CHANGED)) {
						if (CollectionUtils.isNotEmpty(input.getReminders())) {
							toAdjust.setReminders(input.getReminders());
						} else {
							toAdjust.setReminders(new ArrayList<>());
						}
					}

					// The change set is kept per id so reminders can be stored after the platform
					// call only where they changed.
					changeTypesForAppointmentIds.put(toAdjust.getId(), change);
					adjustedAppointments.add(toAdjust);
				}

				// The change type map sent to the platform is filled for every input, changed or
				// not.
				AppointmentUtils.populateMapBaseOnChangeTypeWithAppointmentId(changeTypeMap, original, change);
				originalAdjustedAppointments.add(new Pair<>(input, original));

			}
		}

		// A new calendar cache is created per call and handed to encryption.
		final Map<String, Calendar> calendarCache = new HashMap<>();
		final Collection<AppointmentEncrypted> toAdjustEncrypted = shell.getAppointmentCryptoService().encryptAppointments(adjustedAppointments, false, false, calendarCache);
		final Collection<AppointmentChainResponseResult> chainResponseResults = platformAppointmentChainService.
				adjustChainedAppointmentsPractice(toAdjustEncrypted, changeTypeMap, skipNotification || !generateNotification);

		Map<String, Appointment> appointmentByIdWithQuestionnaire = new HashMap<>();
		// Questionnaires are worked out from the (input, original) pairs with the first visit flag
		// and status ASSIGNED, then indexed by id for lookup per chain.
		Collection<Appointment> appointmentsQuestionnaires = AppointmentQuestionnaireUtils.
				getAppointmentsWithQuestionnaires(shell, Collections.singletonMap("isFirstVisit", true), originalAdjustedAppointments, QuestionnaireStatus.ASSIGNED);

		for (final Appointment inputAppointment : appointmentsQuestionnaires) {
			appointmentByIdWithQuestionnaire.put(inputAppointment.getId(), inputAppointment);
		}

		final Collection<Appointment> result = new ArrayList<>(chainGroupAppointments.size());

		for (final AppointmentChainResponseResult chainResponseResult : chainResponseResults) {
			List<Appointment> appointmentsWithQuestionnaires = new ArrayList<>();
			Collection<Appointment> chainAppointments = new ArrayList<>();
			boolean shouldSendMail = false;
			for (final AppointmentEncrypted appointmentEncrypted : chainResponseResult.getAppointmentsEncrypted()) {
				Appointment storedAppointment = shell.getAppointmentCryptoService().getDecryptedAppointment(appointmentEncrypted, appointmentDetector, payloadDecryptor);
				if (storedAppointment == null) {
					throw new BadStateException(String.format("Appointment with id %s could not be processed", appointmentEncrypted.getId()));
				}

				final Appointment originalAppointment = originalAppointmentById.get(appointmentEncrypted.getId());
				Appointment input = null;
				// The matching input is found by a linear search on id; an appointment returned by
				// the platform that was not in the input keeps its stored reminders untouched.
				for (final Appointment inputAppointment : chainGroupAppointments) {
					if (inputAppointment.getId().equals(appointmentEncrypted.getId())) {
						input = inputAppointment;
						break;
					}
				}

				if (input != null) {
					final Set<AppointmentChangeType> changes = changeTypesForAppointmentIds.get(storedAppointment.getId());
					if (changes != null && changes.contains(AppointmentChangeType.REMINDER_CHANGED)) {
						// Reminders are stored again only for inputs whose change set holds
						// REMINDER_CHANGED, passing the original's reminders as the previous set.
						storedAppointment = shell.getAppointmentStorage().storeRemindersForAppointment(storedAppointment, originalAppointment.getReminders(), payloadDecryptor, appointmentDetector);
					}
				}
				final Appointment appointmentWithQuestionnaire = appointmentByIdWithQuestionnaire.get(storedAppointment.getId());

				if (appointmentWithQuestionnaire != null) {
					appointmentsWithQuestionnaires.add(appointmentWithQuestionnaire);
				}

				// Values in the map come from autoboxing true, which yields Boolean.TRUE, so the
				// identity check matches set flags, and a missing chain gives null and no mail.
				if (Boolean.TRUE == chainIdSendMailMap.get(storedAppointment.getChainGroupId())) {
					shouldSendMail = true;
				}

				chainAppointments.add(storedAppointment);
			}

			// A chain's mail needs notification enabled, a template from the platform and at least
			// one appointment of the chain flagged for mail.
			if (!skipNotification && chainResponseResult.getMessageTemplate() != null && shouldSendMail) {
				final Message message = mailPreparer.prepareAppointmentChainMail(chainResponseResult.getMessageTemplate(), new ArrayList<>(chainAppointments), appointmentsWithQuestionnaires);
				messageCollection.add(message);
			}

			result.addAll(chainAppointments);
		}

		// All chain mails are sent together after every chain was decrypted, so a failure in any
		// chain sends none.
		appointmentMailSender.sendMessages(messageCollection);
		return result;
	}

	/**
	 * Marks a chain group for mail when the working appointment is in time and its date or time,
	 * its location changed, or documents were added.
	 */
	private void populateMapChainIdSendMail(final Map<String, Boolean> chainIdSendMailMap, final Appointment input, final Appointment original, final Appointment toAdjust, final Set<AppointmentChangeType> change) {
		final boolean dateOrTimeHasChanged = AppointmentUtils.checkIfDateOrTimeHasChanged(original, input);
		final boolean locationHasChanged = AppointmentUtils.checkIfLocationHasChanged(original, input);
		final boolean changeBoolean = change.contains(AppointmentChangeType.DOCUMENTS_ADDED);
		final boolean inTime = AppointmentUtils.isAppointmentInTime(toAdjust);

		// A flag once set is never cleared: for a chain G where one appointment only changed
		// reminders and another moved in time, G ends up true and the whole chain is mailed.
		if (Boolean.TRUE != chainIdSendMailMap.get(input.getChainGroupId()) && inTime && (dateOrTimeHasChanged || locationHasChanged || changeBoolean)) {
			chainIdSendMailMap.put(input.getChainGroupId(), true);
		}
	}


	/**
	 * This method will create a request which adjusts the appointments from a given chain
	 * with the proposals provided when the user selects some appointments from one/different previous chains.
	 *
	 * @param adjustAppointmentChainRequest this object contains the chained appointment proposals
	 *                                      and a list of flags
	 * @return collection of appointment
	 */
	@Nonnull
	public Collection<Appointment> adjustChainedAppointments(@Nonnull final AdjustAppointmentChainRequest adjustAppointmentChainRequest) {
		// Only patients may call this; practices are pointed to the practice variant.
		LifePreconditions.checkUserType(shell.getLoginState().getUserType(), UserType.PATIENT, "This method is currently not usable for practice. " +
				"Instead, use the 'adjustChainedAppointmentsPractice' method to adjust an appointmentChain.");
		LifePreconditions.checkNotNull(adjustAppointmentChainRequest, "adjustAppointmentChainRequest must be provided for adjustChainedAppointments.");
		LifePreconditions.checkNotNull(adjustAppointmentChainRequest.getInstitutionConfig(), "institutionConfig must be provided for adjustChainedAppointments.");
		LifePreconditions.checkNotNullOrEmpty(adjustAppointmentChainRequest.getChainedAppointmentProposals(), "chainedAppointmentProposals must be provided for adjustChainedAppointments.");
		// Each proposal must name the old type, its chain group and the old appointment it
		// replaces.
		for (final ChainedAppointmentProposal chainedAppointmentProposal : adjustAppointmentChainRequest.getChainedAppointmentProposals()) {
			LifePreconditions.checkNotNullOrEmpty(chainedAppointmentProposal.getOldTypeId(), "oldTypeId of the adjusted appointments must be provided for adjustChainedAppointments.");
			LifePreconditions.checkNotNullOrEmpty(chainedAppointmentProposal.getChainGroupId(), "chainGroupId of the adjusted appointments must be provided for adjustChainedAppointments.");
			LifePreconditions.checkNotNullOrEmpty(chainedAppointmentProposal.getOldAppointmentId(), "oldAppointmentId of the adjusted appointments must be provided for adjustChainedAppointments.");
		}

		// Type ids are collected as they come, so the same type may appear more than once in the
		// config query.
		final Collection<String> allOldTypeIds = new ArrayList<>();
		for (final ChainedAppointmentProposal chainedAppointmentProposal : adjustAppointmentChainRequest.getChainedAppointmentProposals()) {
			allOldTypeIds.add(chainedAppointmentProposal.getOldTypeId());
		}

		// Reads the offerWithdrawn setting of each old appointment type from the backend
		// appointment config service.
		final Map<String, String> offerWithdrawnForAppointmentTypes = shell.getBackendProxyFactory()
				.createProxy("Appointment", AppointmentConfigService.class)
				.findPropertyValueForAppointmentTypes(allOldTypeIds, "config_" + InstitutionConfigOption.offerWithdrawn);

		// Every returned value must be non-blank and true; any blank or false value aborts the
		// call, while types with no entry in the map do not block it.
		for (final String offerWithdrawn : offerWithdrawnForAppointmentTypes.values()) {
			if (!StringUtils.isBlank(offerWithdrawn) && BooleanHelper.valueOf(offerWithdrawn)) {
				continue;
			}
			throw new BadStateException("You are not allowed to use this method. You can't adjust an appointment that was created for an appointment type with offerWithdrawn = false");
		}

		return adjustChainedAppointmentsInternal(adjustAppointmentChainRequest);
	}

	private Collection<Appointment> adjustChainedAppointmentsInternal(final AdjustAppointmentChainRequest adjustChainRequest) {
		final String cgmId;
		final Profile profile;
		Patient patient;

		if (adjustChainRequest.getBrokedPatient() != null) {
			final Patient brokedPatientCopy = new Patient();
			payloadDecryptor.mapDtoToDco(adjustChainRequest.getBrokedPatient(), brokedPatientCopy);
			adjustChainRequest.setBrokedPatient(brokedPatientCopy);
			cgmId = adjustChainRequest.getBrokedPatient().getCgmId();
			profile = MappingHelper.map(adjustChainRequest.getBrokedPatient().getPersonalData());
			patient = adjustChainRequest.getBrokedPatient();
		} else {
			// Without a broked patient the patient is built from the logged-in participant; unlike
			// the request flow there is no ad hoc branch here.
			profile = shell.getLoginState().getProfile();
			cgmId = shell.getLoginState().getParticipantId();
			patient = new Patient();
			patient.setCgmId(cgmId);
			patient.setCgmNumber(shell.getLoginState().getParticipantNumber());
			patient.setPersonalData(shell.getLoginState().getPersonalData());

			patient.setInsuranceData(AppointmentUtils
					.mapInsuranceData(profile.getInsuranceData()));
		}
		// Insurance data is checked for the patient or third person before any request is built.
		AppointmentUtils.checkInsuranceData(adjustChainRequest.getInstitutionConfig(),
				adjustChainRequest.getThirdPerson(), patient);

		// The profile check for request mails runs only when a patient id exists, mirroring the
		// mail condition in processAppointmentResponses.
		if (StringUtils.isNotBlank(cgmId)) {
			AppointmentUtils.checkProfileForAppointmentRequestMails(profile, cgmId);
		}

		/* data from the "adjust appointment chain request" are being extracted, so that they can be sent to platform */
		Collection<AppointmentRequestPair> requestPairs = new ArrayList<>();
		final List<AppointmentRequest> appointmentRequests = new ArrayList<>();
		final Map<String, List<AppointmentProposal>> oldAppointmentIdMappedForProposals = new HashMap<>();
		final Collection<String> chainGroupIds = new ArrayList<>();

		// Proposals are grouped by the old appointment they replace, e.g. P1 and P2 for old A and
		// P3 for old B give {A: [P1, P2], B: [P3]}.
		for (final ChainedAppointmentProposal chainedAppointmentProposal : adjustChainRequest.getChainedAppointmentProposals()) {
			if (!oldAppointmentIdMappedForProposals.containsKey(chainedAppointmentProposal.getOldAppointmentId())) {
				final List<AppointmentProposal> proposals = new ArrayList<>();
				proposals.add(buildAppointmentProposalFromChainedAppointmentProposal(chainedAppointmentProposal));
				oldAppointmentIdMappedForProposals.put(chainedAppointmentProposal.getOldAppointmentId(), proposals);
			} else {
				oldAppointmentIdMappedForProposals.get(chainedAppointmentProposal.getOldAppointmentId()).add(buildAppointmentProposalFromChainedAppointmentProposal(chainedAppointmentProposal));
			}
			chainGroupIds.add(chainedAppointmentProposal.getChainGroupId());
		}

		// The running pair count is passed as the offset, e.g. 0 for the first old appointment and
		// 2 for the next if the first produced two pairs; responses are matched back to pairs by
		// request id.
		int requestIdOffset = 0;
		// Requests are built in HashMap iteration order of the old appointment ids, not in
		// proposal order.
		for (final Map.Entry<String, List<AppointmentProposal>> entry : oldAppointmentIdMappedForProposals.entrySet()) {
			final Collection<AppointmentRequestPair> pairs = AppointmentUtils.prepareAppointmentRequests(adjustChainRequest.getInstitutionConfig(), entry.getValue(), patient, adjustChainRequest.getNote(),
					adjustChainRequest.getReminders(), adjustChainRequest.getThirdPerson(), payloadDecryptor, adjustChainRequest.getBrokersPatientId(), adjustChainRequest.getPatientAgreeDataSharing(), shell, appointmentDetector, requestIdOffset);
			for (final AppointmentRequestPair requestPair : pairs) {
				AppointmentRequest appointmentRequest = requestPair.getAppointmentRequest();
				// Each request is stamped with the old appointment id it replaces, taken from the
				// map key.
				appointmentRequest.setOldAppointmentId(entry.getKey());
				appointmentRequests.add(appointmentRequest);
			}
			requestIdOffset += pairs.size();
			requestPairs.addAll(pairs);
		}
		// Existing appointments are loaded for every chain group of the proposals.
		final Collection<Appointment> existingChainedAppointments = new ArrayList<>();
		// The LinkedHashSet drops repeated chain group ids while keeping first-seen order, so ids
		// [A, A, B] load chain A once and then chain B.
		for (final String chainGroupId : new LinkedHashSet<>(chainGroupIds)) {
			existingChainedAppointments.addAll(shell.getAppointmentService().getAppointmentsByGroupId(chainGroupId, true));
		}
		// Appointments of those chains that are not being replaced are kept, so the result and the
		// mail show the whole chains.
		final Collection<Appointment> remainingAppointments = filterUnchangedAppointments(oldAppointmentIdMappedForProposals.keySet(), existingChainedAppointments);

		final RequestAppointmentChainResponse requestAppointmentChainResponse;

		/* send the validated adjust request to the platform */
		requestAppointmentChainResponse = platformAppointmentChainService.adjustChainedAppointments(appointmentRequests);

		return processAppointmentResponses(requestAppointmentChainResponse, requestPairs, cgmId, patient, adjustChainRequest, remainingAppointments);
	}

	/**
	 * Copies the scheduling and chain fields one by one; the old type, chain group and old
	 * appointment ids are not copied, and the old appointment id travels through the map key
	 * instead.
	 */
	private AppointmentProposal buildAppointmentProposalFromChainedAppointmentProposal(final ChainedAppointmentProposal chainedAppointmentProposal) {
		final AppointmentProposal result = new AppointmentProposal();
		result.setProposalExId(chainedAppointmentProposal.getProposalExId());
		result.setDate(chainedAppointmentProposal.getDate());
		result.setWeekday(chainedAppointmentProposal.getWeekday());
		result.setTime(chainedAppointmentProposal.getTime());
		result.setType(chainedAppointmentProposal.getType());
		result.setTimeOffset(chainedAppointmentProposal.getTimeOffset());
		result.setPatientBookable(chainedAppointmentProposal.isPatientBookable());
		result.setContactsGroupIds(chainedAppointmentProposal.getContactsGroupIds());
		result.setFlags(chainedAppointmentProposal.getFlags());
		result.setRecallId(chainedAppointmentProposal.getRecallId());
		result.setDuration(chainedAppointmentProposal.getDuration());
		result.setChainLinkId(chainedAppointmentProposal.getChainLinkId());
		result.setChainId(chainedAppointmentProposal.getChainId());
		result.setChainExId(chainedAppointmentProposal.getChainExId());
		result.setChainLinkOrder(chainedAppointmentProposal.getChainLinkOrder());
		return result;
	}

	/**
	 * Shared by the patient adjust flow: it matches responses to request pairs, stores reminders,
	 * appends the untouched appointments and sends one request mail.
	 */
	private List<Appointment> processAppointmentResponses(@Nonnull final RequestAppointmentChainResponse responses,
														  Collection<AppointmentRequestPair> requestPairs, final String cgmId, final Patient patient,
														  final AdjustAppointmentChainRequest adjustChainRequest, @Nullable final Collection<Appointment> existingAppointments) {
		final List<Appointment> result = new ArrayList<>();
		Collection<Appointment> appointmentsWithQuestionnaires = new ArrayList<>();
		final Collection<Pair<Appointment, Appointment>> originalAdjustedAppointments = new ArrayList<>();

		// Each response is matched to the first pair with the same request id; an unmatched
		// response is left out of the result.
		for (final RequestAppointmentResponse response : responses.getRequestedAppointments()) {
			final AppointmentEncrypted appointmentEncrypted = response.getAppointmentEncrypted();
			Appointment appointment = null;
			AppointmentRequestPair requestPair = null;
			for (final AppointmentRequestPair current : requestPairs) {
				if (current.getAppointmentRequest().getRequestId() == response.getRequestId()) {
					requestPair = current;
					break;
				}
			}
			if (requestPair != null) {
				appointment = requestPair.getAppointment();
				payloadDecryptor.mapDtoToDco(appointmentEncrypted, appointment, null);
			}
			if (appointment != null) {
				// Create practice todos
				AppointmentUtils.practiceCreateAppointmentTodos(shell, adjustChainRequest.getBrokedPatient(), response);
				AppointmentUtils.practiceCreatePseudonymAccessTodo(shell, adjustChainRequest.getBrokedPatient(), response);
				Appointment originalAppointment = null;
				//TODO check the reminders -> if $originalAppointment is null or doesn't fit to the $appointment
				if (response.getOriginalAppointment() != null) {
					originalAppointment = payloadDecryptor.decryptPayload(response.getOriginalAppointment(), LegacyAppointment.class, Appointment.class, appointmentDetector, shell.getAppointmentCryptoService().getKeyHandler());
				}
				// Each new appointment is paired with its decrypted predecessor, or with null when
				// none came back, for the questionnaire step.
				originalAdjustedAppointments.add(new Pair<>(appointment, originalAppointment));
				// Reminders are stored only for auto-accepted appointments of a patient caller,
				// passing the predecessor's reminders when known.
				if (appointment.getStatus() == AppointmentStatus.AUTO_ACCEPTED && UserType.PATIENT == shell.getLoginState().getUserType()) {
					Collection<Reminder> originalReminders = null;
					if (originalAppointment != null) {
						originalReminders = originalAppointment.getReminders();
					}

					appointment = shell.getAppointmentStorage().storeRemindersForAppointment(appointment, originalReminders, payloadDecryptor, appointmentDetector);

				}
				result.add(appointment);
			}
		}

		// Untouched chain appointments follow the new ones, so the first result entry is a new
		// appointment whenever any response matched.
		if (CollectionUtils.isNotEmpty(existingAppointments)) {
			result.addAll(existingAppointments);
		}

		if (shell.getLoginState().getParticipantId() != null && UserType.PATIENT == shell.getLoginState().getUserType()) {
			// The first result entry decides ASSIGNED or NEW for all questionnaires; if no
			// response matched it is an untouched appointment, and with an empty result next()
			// would throw NoSuchElementException.
			final QuestionnaireStatus status = result.iterator().next().getStatus().equals(AppointmentStatus.AUTO_ACCEPTED) ? QuestionnaireStatus.ASSIGNED : QuestionnaireStatus.NEW;
			appointmentsWithQuestionnaires = AppointmentQuestionnaireUtils.getAppointmentsWithQuestionnaires(shell, adjustChainRequest.getFlags(), originalAdjustedAppointments, status);
		}

		// One request mail covers new and untouched appointments together, and needs a patient id
		// and a template from the platform.
		if (StringUtils.isNotBlank(cgmId) && responses.getMessageTemplate() != null) {
			final Message message = mailPreparer.prepareAppointmentChainMail(responses.getMessageTemplate(), new ArrayList<>(result), new ArrayList<>(appointmentsWithQuestionnaires));
			appointmentMailSender.sendAppointmentRequestMail(patient.getPersonalData(), responses.getMessageTemplate(), cgmId, message);
		}

		return result;
	}

	/**
	 * Keeps the appointments whose id is not in the given collection, in their original order; an
	 * empty id collection keeps all of them.
	 */
	private Collection<Appointment> filterUnchangedAppointments(final Collection<String> appointmentIdsToRemove, final Collection<Appointment> originalList) {

		final Collection<Appointment> filteredAppointments = new ArrayList<>();

		for (final Appointment oldAppointment : originalList) {
			if (!appointmentIdsToRemove.contains(oldAppointment.getId())) {
				filteredAppointments.add(oldAppointment);
			}
		}

		return filteredAppointments;
	}
}
