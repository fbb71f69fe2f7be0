/*
 * Static helpers that build, check, compare and update appointments for both patient and practice
 * logins. Booking starts in prepareAppointmentRequests or prepareAppointmentsToBeCreated, which
 * fill Appointment objects, set ad-hoc secrets and tokens and encrypt them. Practice changes go
 * through updateAppointmentChangeType, which copies differing fields onto the stored appointment
 * and collects change types. populateMapBaseOnChangeTypeWithAppointmentId then reduces those
 * change types to one per appointment. processOriginalAppointment maps status transitions and then
 * calls setUpAppointmentNotificationIds for reminder ids. The only shared state is a process-wide
 * cache of per-participant remote-contract answers used by hasRemoteContract.
 */
package com.jalmenex.life.appointment;

import com.jalmenex.life.appointment.api.AppointmentConfigService;
import com.jalmenex.life.appointment.dto.AppointmentChangeType;
import com.jalmenex.life.appointment.dto.AppointmentEncrypted;
import com.jalmenex.life.appointment.dto.AppointmentFilter;
import com.jalmenex.life.appointment.dto.AppointmentProposal;
import com.jalmenex.life.appointment.dto.AppointmentRequest;
import com.jalmenex.life.appointment.dto.AppointmentStatus;
import com.jalmenex.life.appointment.dto.Calendar;
import com.jalmenex.life.appointment.dto.OnboardingAppointmentStatus;
import com.jalmenex.life.appointment.dto.Physician;
import com.jalmenex.life.appointment.dto.RecurrencyType;
import com.jalmenex.life.appointment.dto.RequestAppointmentResponse;
import com.jalmenex.life.appointment.helper.BooleanHelper;
import com.jalmenex.life.client.CachedParticipantServiceImpl;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.data.appointment.AdjustedAppointmentWrapper;
import com.jalmenex.life.client.data.appointment.Appointment;
import com.jalmenex.life.client.data.appointment.AppointmentRequestPair;
import com.jalmenex.life.client.data.appointment.Reminder;
import com.jalmenex.life.client.util.BrokerInstitutionKeyHandler;
import com.jalmenex.life.client.util.CollectionUtils;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.adhoc.AdHocUtils;
import com.jalmenex.life.client.util.legacy.detectors.AppointmentLegacyDetector;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.common.exceptions.ValidationException;
import com.jalmenex.life.contract.api.ContractService;
import com.jalmenex.life.contract.dto.NetworkState;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.core.validation.LifePreconditions;
import com.jalmenex.life.jsonmapping.JsonMapper;
import com.jalmenex.life.jsonmapping.JsonMappingFactory;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.messaging.api.NotificationService;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.participant.dto.InstitutionConfigOption;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.shared.cdm.InsuranceData;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.shared.cdm.Telecom;
import com.jalmenex.life.teleconsultation.api.ElViService;
import com.jalmenex.life.teleconsultation.dto.ElViAccessCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * Diese Util-Klasse enthält Hilfsmethoden für Termine
 */
public class AppointmentUtils {

	/**
	 * Project key passed to every pseudonym lookup in this class, both the practice-side cache
	 * lookup and the patient's own pseudonym.
	 */
	public static final String DSS_PROJECT = "AIS.eServices";
	/**
	 * Keyed by logged-in participant id, holding the first computed hasRemoteContract answer;
	 * entries are only added, so each participant's result is reused for as long as the class is
	 * loaded. The synchronized wrapper lets concurrent requests share it.
	 */
	private static final Map<String, Boolean> hasRemoteContractCache = Collections.synchronizedMap(new HashMap<String, Boolean>());

	/**
	 * Prüft, ob der übergebene Patient (bzw. die Gastbuchung) Daten hat, die dazu führen können, dass
	 * der Kontext u.U. noch (auch für andere (Remote-)Praxen) gebraucht wird.
	 * 
	 * @param shell
	 * @param patient
	 * @param pseudo
	 * @return true der Kontext kann zurückgegeben werden
	 */
	public static boolean canDeletePatientContext(final Shell shell, final Patient patient, final byte[] pseudo) {
		
		// A null patient has no context to keep, so the answer is false rather than an exception.
		if (patient != null) {
			
			// Guest bookings carry no cgmId and an empty pseudonym, so the booking data itself is
			// the only context and must stay.
			if (isGuestBooking(patient, pseudo)) {
				return false;
			}
			
			// A patient holding either appointment feature may still use the context from their
			// own side.
			if (hasAppointmentFeature(patient, shell)) {
				return false;
			}
			
			// For a practice login the institution config decides; a missing or non-"true"
			// enableForcedNotification property parses to false and keeps the context.
			if(shell.getLoginState().getUserType() == UserType.PRACTICE) {	
				final InstitutionConfig institutionConfig = shell.getBackendProxyFactory()
					.createProxy("Participant", InstitutionAdminService.class)
					.getInstitutionConfig(shell.getLoginState().getParticipantId());
				
				// Boolean.parseBoolean returns true only for "true" in any letter case, so null or
				// any other value means false.
				if (!Boolean.parseBoolean(institutionConfig.getProperties().get("enableForcedNotification"))) {
					return false;
				}
			}
			
			// Reached for patient logins and for practices with forced notification enabled, once
			// the guest and feature checks have passed.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Entfernt die hier nicht länger benötigten Daten ihr Patienten (RemoteContract)
	 * 
	 * @param patient
	 * @return ob Daten entfernt wurden
	 */
	public static boolean deleteUnusedPatientData(final Patient patient) {
		// Becomes true as soon as either block clears something, even if the cleared fields were
		// already null.
		boolean returnValue = false;
		if (patient != null) {
			if (patient.getPersonalData() != null) {
				// Only address, salutation, title and middle name go; given name, family name,
				// birth date and telecoms stay on the patient.
				patient.getPersonalData().setAddress(null);
				patient.getPersonalData().setSalutation(null);
				patient.getPersonalData().setTitle(null);
				patient.getPersonalData().setMiddleName(null);
				returnValue = true;
			}
			// Insurance data is dropped as a whole rather than field by field.
			if (patient.getInsuranceData() != null) {
				patient.setInsuranceData(null);
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Mappt InsuranceData der MDM-DM auf InsuranceData der Appointment-DM
	 * 
	 * @param originalData
	 * @return neue InsuranceData oder null, wenn das original null ist 
	 */
	public static InsuranceData mapInsuranceData(final com.jalmenex.life.mdm.core.personal.InsuranceData originalData) {
		// Null in gives null out, so callers can pass optional profile insurance through
		// unchanged.
		if (originalData == null) {
			return null;
		} else {
			final InsuranceData result = new InsuranceData();
			// Only the insurance name and the private-insurance flag are carried over.
			result.setInsuranceName(originalData.getInsuranceName());
			result.setPrivateInsurance(originalData.isPrivateInsurance());
			return result;
		}
	}

	/**
	 * @param patientParticipantId
	 * @return das Pseudonym für diesen Patienten oder das für die Praxis genutzte (falls wir als Praxis aktiv sind)
	 */
	public static byte[] getPseudonymForPatient(final String patientParticipantId, final Shell shell) {
		final byte[] ownerId;
		// A practice looks the patient's pseudonym up through the login state's cache, which
		// receives service proxies to fetch it when needed; any other login uses its own pseudonym
		// for the project.
		if (UserType.PRACTICE == shell.getLoginState().getUserType()) {
			ownerId = shell.getLoginState().getPatientPseudonymsCache(DSS_PROJECT, patientParticipantId,
					shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class),
					shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));
		} else {
			ownerId = shell.getPseudonym(DSS_PROJECT);
		}
		// May be null when no pseudonym is available; isLifePatientAndGrantedAccess relies on that
		// null.
		return ownerId;
	}
	
	/**
	 * True when any of the three type fields differs; StringUtils.equals treats two nulls as
	 * equal, so null versus null is no change.
	 */
	public static boolean appointmentTypeHasChanged(final Appointment newAppointment, final Appointment oldAppointment) {
		return !StringUtils.equals(newAppointment.getTypeId(), oldAppointment.getTypeId())
			|| !StringUtils.equals(newAppointment.getType(), oldAppointment.getType())
			|| !StringUtils.equals(newAppointment.getTypeExId(), oldAppointment.getTypeExId());
	}
	
	@Nullable
	public static String getEmailAddress(@Nullable final Person person) {
		String email = null;
		
		if (person != null && person.getTelecoms() != null) {
			for (final Telecom telecom : person.getTelecoms()) {
				// The first telecom whose type code is EMAIL wins; later EMAIL entries are
				// ignored.
				if ("EMAIL".equals(telecom.getType().getCode())) {
					email = telecom.getTelecomData();
					break;
				}
			}
		}
		
		return email;
	}
	
	@Nullable
	public static String getMobilePhoneAddress(@Nullable final Person person) {
		String mobilePhone = null;
		
		if (person != null && person.getTelecoms() != null) {
			for (final Telecom telecom : person.getTelecoms()) {
				// The same first-match rule as getEmailAddress, applied to the PHONE_MOBILE code.
				if ("PHONE_MOBILE".equals(telecom.getType().getCode())) {
					mobilePhone = telecom.getTelecomData();
					break;
				}
			}
		}
		
		return mobilePhone;
	}
	
	@Nullable
	public static Participant getParticipantForAppointment(final Appointment appointment, final CachedParticipantServiceImpl participantService) {
		// The participant service is only called when the appointment has a patient with a
		// non-empty cgmId; otherwise the result is null.
		return appointment.getPatient() != null
				&& StringUtils.isNotEmpty(appointment.getPatient().getCgmId())
						? participantService.getParticipant(appointment.getPatient().getCgmId()) : null;
	}

	/**
	 * @param patient
	 * @return Boolean, der aussagt, ob der Patient das Feature USE_APPOINTMENTS oder ESERVICES_PATIENT hat
	 */
	public static boolean hasAppointmentFeature(final Patient patient, final Shell shell) {
		// Patients without a cgmId cannot hold contract features, so no backend call is made for
		// them.
		if (patient != null && !StringUtils.isEmpty(patient.getCgmId())) {
			// The contract service is asked about both features in one call, and its returned
			// collection replaces this request list.
			Collection<String> features = Arrays.asList(new String[] { "USE_APPOINTMENTS", "ESERVICES_PATIENT" });

			features = shell.getBackendProxyFactory()
					.createProxy("Contract", ContractService.class)
					.hasFeatures(patient.getCgmId(), features);

			// Either feature in the returned collection is enough.
			return features.contains("USE_APPOINTMENTS") || features.contains("ESERVICES_PATIENT");
		} else {
			return false;
		}
	}
	
	/**
	 * Liegt der anstehende Termin mehr als 30 Minuten in der Zukunft?
	 * @param appointment
	 * @return true de aktulle Termin ist "in time"
	 */
	public static boolean isAppointmentInTime(final Appointment appointment) {
		// Builds one instant from the appointment's date, time and time offset, which the two
		// comparisons below measure against the current time.
		final DateTime dateTimeAppointment = AppointmentDateTimeFactory.create(appointment.getDate(), appointment.getTime(), appointment.getTimeOffset());
		
		// Past or present appointments fail at once; future ones must also be more than 30 minutes
		// ahead.
		if (dateTimeAppointment.isAfterNow()) { 
			DateTime comp = new DateTime();
			comp = comp.plusMinutes(30);
			// Example: an appointment 45 minutes from now is later than now plus 30, so this
			// returns true; one 20 minutes away returns false. At exactly 30 minutes compareTo is
			// 0, so the result is also false.
			if (comp.compareTo(dateTimeAppointment) < 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param patient
	 * @param pseudo
	 * @return true, wenn es sich um eine Gastbuchung ohne CGM-ID handelt
	 */
	public static boolean isGuestBooking(final Patient patient, final byte[] pseudo) {
		// Only a non-null but zero-length pseudonym counts; a null pseudonym never marks a guest
		// booking.
		return pseudo != null && pseudo.length == 0 && patient != null && StringUtils.isEmpty(patient.getCgmId());
	}

	public static boolean isLifePatientAndGrantedAccess(final Patient patient, final Shell shell) {
		// Needs a non-blank cgmId and a pseudonym from getPseudonymForPatient; a null pseudonym
		// means access has not been granted.
		return patient != null && StringUtils.isNotBlank(patient.getCgmId()) && getPseudonymForPatient(patient.getCgmId(), shell) != null;
	}
	
	/**
	 * @param thirdPerson
	 * @param patient
	 * @return prüft, ob für den 3. oder dern Patienten die Versichungsdaten gesetzt wurden.
	 */
	public static boolean isInsuranceDataSetForPatient(final Patient thirdPerson, final Patient patient) {
		// When a third person is given, only their insurance data counts and the patient's is not
		// checked.
		if (thirdPerson != null) {
			if (thirdPerson.getInsuranceData() == null) {
				return false;
			}
		} else {
			// Without a third person, a missing patient counts as having no insurance data.
			if (patient == null) {
				return false;
			} else {
				if (patient.getInsuranceData() == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds one request pair per proposal, in proposal order, pairing the plain Appointment with
	 * the encrypted request sent to the backend. Request ids continue from requestIdOffset;
	 * because the int is a local copy, the caller must add proposals.size() itself when it reuses
	 * the offset.
	 */
	public static List<AppointmentRequestPair> prepareAppointmentRequests(@Nonnull final InstitutionConfig institutionConfig,
			@Nonnull final List<AppointmentProposal> proposals, @Nonnull final Patient patient,
			@Nullable final String note, @Nullable final Collection<Reminder> reminders,
			@Nullable final Patient thirdPerson, final PayloadDecryptor payloadDecryptor,
			@Nullable final String brokersPatientId, @Nullable final Boolean patientAgreeDataSharing,
			@Nonnull final Shell shell, @Nonnull AppointmentLegacyDetector appointmentDetector,
			int requestIdOffset) {
		final List<AppointmentRequestPair> requests = new ArrayList<>(proposals.size());

		final String institutionId = institutionConfig.getId();
		// The cgmId may be null, and for a practice that null is passed on into the pseudonym
		// cache lookup.
		final String cgmId = patient != null ? patient.getCgmId() : null;
		final byte[] pseudo = getPseudonymForPatient(cgmId, shell);
		
		// Only a practice needs the patient's participant, for the broker key handler below; it
		// stays null for empty cgmIds and patient logins.
		Participant patientParticipant = null;
		if (shell.getLoginState().getUserType() == UserType.PRACTICE) {
			if (patient.getCgmId() != null && !patient.getCgmId().isEmpty()) {
				patientParticipant = shell.getParticipantService().getParticipant(patient.getCgmId());
			}
		}
		
		// One ad-hoc token is made for the whole batch, so all appointments of this call share it.
		final byte[] adHocToken = AdHocUtils.generateAdHocToken();
		final String adHocSecret = AdHocUtils.getAdHocSecret(patient);
		byte[] adHocId = null ;
		// Without an ad-hoc secret there is no key to derive an ad-hoc id from, so the encrypted
		// appointments carry a null id.
		if (adHocSecret != null) {
		    final byte[] adHocKey = AdHocUtils.generateAdHocKey(adHocSecret, adHocToken);
		    adHocId = AdHocUtils.generateAdHocId(adHocKey);
		}

		for (final AppointmentProposal proposal : proposals) {
			final AppointmentRequestPair requestPair = new AppointmentRequestPair();
			// The pair goes into the list first and is filled in place as the loop goes on.
			requests.add(requestPair);

			final Appointment appointment = new Appointment();
			appointment.setAdHocToken(adHocToken);
			appointment.setAdHocSecret(adHocSecret);
			requestPair.setAppointment(appointment);

			appointment.setType(proposal.getType().getName());
			appointment.setTypeId(proposal.getType().getId());
			appointment.setTypeExId(proposal.getType().getExId());
			appointment.setPhysician(proposal.getType().getPhysicianName());
			appointment.setPhysicianId(proposal.getType().getPhysicianId());
			appointment.setPhysicianExId(proposal.getType().getPhysicianExId());
			appointment.setAdditionalInfo(proposal.getType().getAdditionalInfo());
			appointment.setPooled(proposal.getPooled());
			appointment.setConfirmationNote(proposal.getType().getConfirmationNote());
			// A practice's note is stored as internal, while a patient's note goes into the
			// visible note field.
			if (shell.getLoginState().getUserType() == UserType.PRACTICE) {
				appointment.setInternalNote(note);
			} else {
				appointment.setNote(note);
			}
			appointment.setTime(proposal.getTime());
			appointment.setProposalExId(proposal.getProposalExId());
			if (proposal.getType() != null) {
				appointment.setLocation(proposal.getType().getLocationName());
				appointment.setLocationExId(proposal.getType().getLocationExId());
			}
			appointment.setPatient(patient);
			appointment.setThirdPerson(thirdPerson);
			appointment.setReminders(reminders);
			// A proposal is a video appointment when its flags contain "elvi"; a null flags
			// collection is treated as empty.
			appointment.setVideoAppointment(CollectionUtils.emptyIfNull(proposal.getFlags()).contains("elvi"));
			appointment.setDisableNotifications(getDisableNotificationsValue(proposal));

			appointment.setDate(proposal.getDate());
			appointment.setTimeOffset(proposal.getTimeOffset());

			appointment.setLocumDoctorName(proposal.getLocumDoctorName());

			appointment.setInstitutionId(institutionId);
			appointment.setPatientAgreeDataSharing(patientAgreeDataSharing);

			// A non-blank chain id marks the proposal as part of a chain; the chain ex-id and link
			// id are copied, and the link id is also stored separately.
			if (StringUtils.isNotBlank(proposal.getChainId())) {
				appointment.setChainExId(proposal.getChainExId());
				appointment.setChainLinkId(proposal.getChainLinkId());
				appointment.setStoredChainLinkId(proposal.getChainLinkId());
				appointment.setRecurrencyType(RecurrencyType.CHAINED);

				// When the institution auto-accepts and a patient is booking, the reminders are
				// replaced by clones with fresh notification ids instead of the shared reminder
				// objects.
				boolean autoAcceptAppointments = BooleanHelper.valueOf(institutionConfig.getProperties().get("autoAcceptAppointments"));
				if (autoAcceptAppointments && UserType.PATIENT == shell.getLoginState().getUserType()) {
					appointment.setReminders(setUpReminderNotificationIds(shell, reminders));
				}
			}

			// The institution's participant is passed to the payload encryption below.
			final Participant participantDto = shell.getRawParticipantService().getParticipant(institutionId);

			final KeyHandler<AppointmentEncrypted> keyHandler;
			// A practice books as broker: it records itself and its own patient id and uses the
			// broker key handler built with the patient's participant, while a patient uses the
			// crypto service's own key handler.
			if (shell.getLoginState().getUserType() == UserType.PRACTICE) {
				appointment.setBrokerId(shell.getLoginState().getParticipantId());
				appointment.setBrokersPatientId(brokersPatientId);
				keyHandler = new BrokerInstitutionKeyHandler<AppointmentEncrypted>(shell).withPatientParticipant(patientParticipant);
			} else {
				keyHandler = shell.getAppointmentCryptoService().getKeyHandler();
			}

			final AppointmentEncrypted encrypted = new AppointmentEncrypted();
			encrypted.setAdHocId(adHocId);
			// Encrypts the plain appointment into the encrypted one, using the institution's
			// participant, the pseudonym and the chosen key handler.
			payloadDecryptor.encryptPayload(participantDto, pseudo, appointment, encrypted, appointmentDetector, keyHandler);
			// Called after encryption, so the recurrency type set on the plain appointment also
			// ends up on the encrypted one.
			setRecurrencyTypeIfExists(appointment, encrypted);
			if (shell.getLoginState().getUserType() == UserType.PRACTICE && appointment.getBrokersPatientId() != null && !appointment.getBrokersPatientId().isEmpty()) {
				// The broker's patient id is encrypted separately and only when a practice
				// supplied a non-empty one.
				encrypted.setBrokersPatientIdEncrypted(shell.getAppointmentCryptoService().getOwnerIdEncrypted(appointment.getBrokersPatientId()));
			}

			final AppointmentRequest request = new AppointmentRequest();
			// Incremented before use, so an offset of 5 with three proposals gives request ids 6,
			// 7 and 8.
			requestIdOffset++;
			request.setRequestId(requestIdOffset);
			request.setAppointment(encrypted);
			// The internal type id is preferred; the external id is used only when the id is
			// missing or empty, and with neither set no type id is sent.
			if (proposal.getType() != null && proposal.getType().getId() != null && !proposal.getType().getId().isEmpty()) {
				request.setAppointmentTypeId(proposal.getType().getId());
			} else if (proposal.getType() != null && proposal.getType().getExId() != null && !proposal.getType().getExId().isEmpty()) {
				request.setAppointmentTypeId(proposal.getType().getExId());
			}
			requestPair.setAppointmentRequest(request);
		}

		return requests;
	}

	public static void setRecurrencyTypeIfExists(final Appointment appointment, final AppointmentEncrypted encrypted) {
		// A null recurrency type leaves whatever the encrypted object already holds.
		if (appointment.getRecurrencyType() != null) {
			encrypted.setRecurrencyType(appointment.getRecurrencyType());
		}
	}

	/**
	 * Gives every non-null reminder of every appointment a random UUID notification id, collects
	 * them in a set and asks the messaging service about them. A true answer triggers a whole new
	 * round by recursion; a false answer returns the same collection, now mutated in place.
	 */
	public static Collection<Appointment> setUpAppointmentNotificationIds(@Nonnull final Shell shell, @Nonnull final Collection<Appointment> appointments) {
		final Collection<String> newNotificationIds = new HashSet<>();
		
		for (final Appointment appointment : appointments) {
			// Appointments without reminders add nothing to the id set.
			if (CollectionUtils.isEmpty(appointment.getReminders())) {
				continue;
			}
			
			for (final Reminder reminder : appointment.getReminders()) {
				if (reminder == null) {
					continue;
				}
				reminder.setNotificationId(UUID.randomUUID().toString());
				newNotificationIds.add(reminder.getNotificationId());
			}
		}
		
		// The recursive call reassigns every id in the batch, not only the ones that caused a true
		// answer.
		if (shell.getBackendProxyFactory().createProxy("Messaging", NotificationService.class).validateNotificationIds(newNotificationIds)) {
			return setUpAppointmentNotificationIds(shell, appointments);
		} else {
			return appointments;
		}
	}
	
	/**
	 * Clones the reminders and assigns new notificationIds, generating them again if they are not unique
	 * 
	 * @param shell
	 * @param reminders
	 * @return clone of the reminders
	 */
	public static Collection<Reminder> setUpReminderNotificationIds(@Nonnull final Shell shell, @Nonnull final Collection<Reminder> reminders) {
		// Unlike setUpAppointmentNotificationIds this leaves the given reminders untouched and
		// returns clones carrying the new ids.
		final Collection<String> newNotificationIds = new HashSet<>();
		
		// Empty or null input gives a new empty list without a backend call.
		if (CollectionUtils.isEmpty(reminders)) {
			return new ArrayList<>();
		}

		final Collection<Reminder> clonedReminders = new ArrayList<>(reminders.size());

		for (final Reminder reminder : reminders) {
			// Null entries are skipped, so the result can be shorter than the input.
			if (reminder == null) {
				continue;
			}

			Reminder clonedReminder = cloneReminder(reminder);
			clonedReminder.setNotificationId(UUID.randomUUID().toString());

			newNotificationIds.add(clonedReminder.getNotificationId());
			clonedReminders.add(clonedReminder);
		}

		// When validation returns true, the method starts again from the original reminders, so
		// clones and ids are all made anew.
		if (shell.getBackendProxyFactory().createProxy("Messaging", NotificationService.class).validateNotificationIds(newNotificationIds)) {
			return setUpReminderNotificationIds(shell, reminders);
		} else {
			return clonedReminders;
		}
	}
	

	
	/**
	 * Collects clones of every reminder that already has a notification id, across all given
	 * appointments; reminders without an id are left out.
	 */
	public static List<Reminder> getExistingReminders(@Nonnull final Collection<Appointment> originalAppointments) {
		final List<Reminder> existingReminders = new ArrayList<>();
		
		for (final Appointment originalAppointment : originalAppointments) {
			if (CollectionUtils.isNotEmpty(originalAppointment.getReminders())) {
				for (final Reminder reminder : originalAppointment.getReminders()) {
					if (StringUtils.isNotEmpty(reminder.getNotificationId())) {
						existingReminders.add(cloneReminder(reminder));
					}
				}
			}
		}
		
		return existingReminders;
	}

	
	/**
	 * Wraps the stored appointment that is about to be adjusted; the rest of the wrapper is left
	 * for the caller to fill.
	 */
	public static AdjustedAppointmentWrapper initWrapperWithToAdjustAppointment(@Nonnull final Appointment toAdjustAppointment) {
		final AdjustedAppointmentWrapper wrapper = new AdjustedAppointmentWrapper();
		wrapper.setToAdjustAppointment(toAdjustAppointment);
		return wrapper;
	}

	/**
	 * Field-by-field copy of notification id, channel, message, unit, value and practice flag.
	 */
	public static Reminder cloneReminder(@Nonnull final Reminder reminder) {
		Reminder clone = new Reminder();
		clone.setNotificationId(reminder.getNotificationId());
		clone.setChannel(reminder.getChannel());
		clone.setMessage(reminder.getMessage());
		clone.setUnit(reminder.getUnit());
		clone.setValue(reminder.getValue());
		clone.setCreatedByPractice(reminder.isCreatedByPractice());
		return clone;
	}

	/**
	 * Checks who may book for a patient of another practice and whether consent was given.
	 */
	public static void checkUserDataSharing(final Shell shell, final Patient brokedPatient, final String brokersPatientId, final Boolean patientAgreeDataSharing) {
		// Outside a practice login, any broked patient or broker patient id is refused.
		if (shell.getLoginState().getUserType() != UserType.PRACTICE) {
			if (brokedPatient != null || StringUtils.isNotEmpty(brokersPatientId)) {
				throw new BadStateException("Cannot book an appointment for a broked patient when not logged in as a practice.");
			}
		} else if (!Boolean.TRUE.equals(patientAgreeDataSharing)) {
			throw new BadStateException("Patient must agree the data sharing to another practice.");
		}
	}

	public static void checkInsuranceData(final InstitutionConfig institutionConfig, final Patient thirdPerson, final Patient patient) {
		// Insurance data is only required when the institution option askForPatientInsuranceType
		// is "true"; a missing option parses to false.
		if (
			Boolean.parseBoolean(
				institutionConfig.getProperties().get(InstitutionConfigOption.askForPatientInsuranceType.name())
			) &&
			!isInsuranceDataSetForPatient(thirdPerson, patient)
		) {
			throw new BadArgumentException("Patient insurance data or third person insurance data must be included.");
		}
	}

	public static void checkProfileForAppointmentRequestMails(final Profile profile, final String cgmId) {
		// A null profile is refused before any field is read.
		if(profile == null) {
			throw new NotAuthorizedException("You must provide personal data to call this method");
		}

		// A given name and a family name are needed in every case.
		if (
			profile.getGivenName() == null || profile.getGivenName().isEmpty() ||
					profile.getFamilyName() == null || profile.getFamilyName().isEmpty()) {
			throw new NotAuthorizedException("You must provide a name in your personal data to call this method");
		}

		// Without a cgmId the profile must also carry an email and a birthday.
		if (cgmId == null || cgmId.isEmpty()) {
			// A null telecom list fails here before the email search below.
			if (profile.getTelecoms() == null) {
				throw new NotAuthorizedException("You must provide an email address in your personal data to call this method");
			}

			com.jalmenex.life.mdm.core.Telecom email = null;
			for (final com.jalmenex.life.mdm.core.Telecom telecom : profile.getTelecoms()) {
				// Telecoms with a null type are skipped; the first EMAIL entry is taken even if
				// its data is empty, and then the next check rejects it.
				if (telecom.getType() != null && "EMAIL".equals(telecom.getType().getCode())) {
					email = telecom;
					break;
				}
			}

			if (email == null || email.getTelecomData() == null || email.getTelecomData().isEmpty()) {
				throw new NotAuthorizedException("You must provide an email address in your personal data to call this method");
			}

			if (profile.getDateOfBirth() == null) {
				throw new NotAuthorizedException("You must provide a birthday in your personal data to call this method");
			}
		}
	}

	public static void practiceCreateAppointmentTodos(final Shell shell, final Patient brokedPatient, final RequestAppointmentResponse response) {
		// Only for a practice booking a patient with a cgmId, and only when the backend returned
		// no pseudonym on the encrypted appointment.
		if (shell.getLoginState().getUserType() == UserType.PRACTICE && brokedPatient != null && StringUtils.isNotEmpty(brokedPatient.getCgmId())
				&& response.getAppointmentEncrypted().getPseudo() == null) {
			
			// create only a TODO, if pseudonym access has not yet been granted
			// this prohibits any mixing of states in the UI
			final Pair<String, String> todoPair = new Pair<>(brokedPatient.getCgmId(), response.getAppointmentEncrypted().getId());
			shell.getPatientService().createAppointmentTodos(Collections.singleton(todoPair));
		}
	}

	public static void practiceCreatePseudonymAccessTodo(final Shell shell, final Patient brokedPatient, final RequestAppointmentResponse response) {
		// Unlike practiceCreateAppointmentTodos, this runs whether or not a pseudonym came back.
		if (shell.getLoginState().getUserType() == UserType.PRACTICE && brokedPatient != null && StringUtils.isNotEmpty(brokedPatient.getCgmId())) {
			shell.getPatientService().createPseudonymAccessTodo(brokedPatient.getCgmId(), response.getAppointmentEncrypted().getInstitutionId());
		}
	}

	/**
	 * For each stored original, works out the resulting status from the requested status and the
	 * original's current status, then copies notes, ids, consent and reminders from the matching
	 * update. Any combination that is not mapped throws, and reminders then get fresh notification
	 * ids for the whole batch.
	 */
	public static Collection<Appointment> processOriginalAppointment(@Nonnull final Shell shell, @Nonnull final Collection<Appointment> appointments,
			@Nonnull final Collection<Appointment> originalAppointments, @Nonnull final AppointmentStatus status) {
		// Validates reminder origin and builds an id lookup from the update objects; it throws
		// before any original is changed.
		final Map<String, Appointment> idMap = validateReminders(appointments);

		for (final Appointment originalAppointment : originalAppointments) {
			AppointmentStatus finalStatus = null;
			OnboardingAppointmentStatus onboardingAppointmentStatus = null;

			switch (status) {
				// The onboarding status is set to CANCELLED_PROCESSED unless onboarding was
				// already confirmed; a confirmed one is passed on as null.
				case REMOTE_REJECTED: // Original and updated MUST be REMOTE_REJECTED
					finalStatus = AppointmentStatus.REMOTE_REJECTED;
					if (
						originalAppointment.getOnboardingStatus() != OnboardingAppointmentStatus.CONFIRMED &&
						originalAppointment.getOnboardingStatus() != OnboardingAppointmentStatus.CONFIRMED_PROCESSED
					) {
						onboardingAppointmentStatus = OnboardingAppointmentStatus.CANCELLED_PROCESSED;
					}
					break;
				case REMOTE_ACCEPTED: // Original and updated MUST be REMOTE_ACCEPTED
					// Example: requesting REMOTE_ACCEPTED on an original that was CANCELLED gives
					// REMOTE_REJECTED, while REQUESTED gives REMOTE_ACCEPTED.
					switch (originalAppointment.getStatus()) {
						case WITHDRAWN:
						case CANCELLED:
						case ADJUSTED_CANCELLED:
							finalStatus = AppointmentStatus.REMOTE_REJECTED;
							break;
						case REQUESTED:
						case AUTO_ACCEPTED:
						case ADJUSTED_REQUESTED:
						case ONBOARDING_ACCEPTED:
							finalStatus = AppointmentStatus.REMOTE_ACCEPTED;
							break;
						// Any other original status leaves finalStatus null, which throws below.
						default:
							break;
					}
					break;
				case ACCEPTED:
					// An acceptance of something already withdrawn, cancelled or remotely rejected
					// turns into REJECTED; open or remotely handled requests become ACCEPTED.
					switch (originalAppointment.getStatus()) {
						case REMOTE_REJECTED:
						case WITHDRAWN:
						case CANCELLED:
						case ADJUSTED_CANCELLED:
							finalStatus = AppointmentStatus.REJECTED;
							break;
						case REQUESTED:
						case AUTO_ACCEPTED:
						case REMOTE_ACCEPTED:
						case REMOTE_ADJUSTED:
						case ADJUSTED_REQUESTED:
							finalStatus = AppointmentStatus.ACCEPTED;
							break;
						default:
							break;
					}
					break;
				// ORPHANED is applied whatever the original status was.
				case ORPHANED:
					finalStatus = AppointmentStatus.ORPHANED;
					break;
				// Same onboarding rule as the REMOTE_REJECTED case.
				case REJECTED:
					finalStatus = AppointmentStatus.REJECTED;
					if (
							originalAppointment.getOnboardingStatus() != OnboardingAppointmentStatus.CONFIRMED &&
							originalAppointment.getOnboardingStatus() != OnboardingAppointmentStatus.CONFIRMED_PROCESSED
							) {
						onboardingAppointmentStatus = OnboardingAppointmentStatus.CANCELLED_PROCESSED;
					}
					break;
				case ONBOARDING_CANCELLED:
					// Only appointments still in one of the three onboarding states can be
					// cancelled this way.
					switch (originalAppointment.getStatus()) {
						case ONBOARDING_ACCEPTED:
						case ONBOARDING_CREATED:
						case ONBOARDING_PENDING:
							finalStatus = AppointmentStatus.ONBOARDING_CANCELLED;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			// Example: status ORPHANED always gets here with a value, but ONBOARDING_CANCELLED on
			// an ACCEPTED original leaves null and throws, naming both statuses.
			if (finalStatus == null) {
				throw new BadArgumentException(String.format(
						"This method is not to be used on appointments with state %s and state parameter %s.",
						originalAppointment.getStatus().name(), status.name()
				));
			}
			
			// Runs per original, so an exception on a later original leaves earlier ones already
			// changed.
			updateOriginalAppointment(idMap, originalAppointment, finalStatus, onboardingAppointmentStatus);
		}

		// Works on the originals, whose reminders were just replaced by the update's reminders or
		// emptied.
		return setUpAppointmentNotificationIds(shell, originalAppointments);
	}

	/**
	 * Applies the new status and copies update data from the entry in idMap with the same id as
	 * the original.
	 */
	public static void updateOriginalAppointment(Map<String, Appointment> idMap, Appointment originalAppointment, AppointmentStatus finalStatus, OnboardingAppointmentStatus onboardingAppointmentStatus) {
		originalAppointment.setStatus(finalStatus);
		
		// The onboarding status is only overwritten when one is already set; passing null then
		// clears it.
		if (originalAppointment.getOnboardingStatus() != null) {
			originalAppointment.setOnboardingStatus(onboardingAppointmentStatus);
		}

		Appointment updateInfo = idMap.get(originalAppointment.getId());
		// Both notes are copied even when the update's value is null, so a null note clears the
		// original's.
		originalAppointment.setInstitutionNote(updateInfo.getInstitutionNote());
		originalAppointment.setInternalNote(updateInfo.getInternalNote());
		
		// Ex-id, owner id and consent only overwrite when the update actually carries a value.
		if (StringUtils.isNotEmpty(updateInfo.getExId())) {
			originalAppointment.setExId(updateInfo.getExId());
		}

		if (StringUtils.isNotBlank(updateInfo.getOwnerId())) {
			originalAppointment.setOwnerId(updateInfo.getOwnerId());
		}

		if (updateInfo.getConsentToBeContacted() != null) {
			originalAppointment.setConsentToBeContacted(updateInfo.getConsentToBeContacted());
		}

		if (
				finalStatus == AppointmentStatus.REJECTED ||
				finalStatus == AppointmentStatus.REMOTE_REJECTED ||
				finalStatus == AppointmentStatus.ORPHANED
		) {
			// for rejected or orphaned appointments, remove all reminders
			originalAppointment.setReminders(new ArrayList<Reminder>());
		} else {
			// Other statuses take the update's reminders as they are, which may be null.
			originalAppointment.setReminders(updateInfo.getReminders());
		}
	}

	/**
	 * Fetches the stored appointments for the given ids with the shell's appointment service and a
	 * null second argument.
	 */
	public static Collection<Appointment> loadOriginalAppointments(final Shell shell, final Collection<Appointment> appointments, Collection<String> ids) {
		final AppointmentFilter filter = new AppointmentFilter();
		filter.setIds(ids);

		final Collection<Appointment> originalAppointments = shell.getAppointmentService().findAppointmentsByFilter(filter, null);

		// Example: three inputs but only two found throws; sizes are compared, not the ids
		// themselves.
		if (originalAppointments.size() != appointments.size()) {
			throw new ValidationException("Found appointments size does not match given appointments size.");
		}
		
		return originalAppointments;
	}

	/**
	 * Skips empty ids, and the set drops duplicates.
	 */
	public static Set<String> getAppointmentIds(@Nonnull final Collection<Appointment> appointments) {
		final Set<String> appointmentIds = new HashSet<>();
		
		for (final Appointment appointment : appointments) {
			if (StringUtils.isNotEmpty(appointment.getId())) {
				appointmentIds.add(appointment.getId());
			}
		}

		return appointmentIds;
	}

	/**
	 * Moves an offset in minutes since midnight down to the calendar's grid and turns it into a
	 * time of day.
	 */
	public static LocalTime fitTimeToCalendarGrid(int timeOffset, Calendar appointmentCalendar) {
		// A null grid or one of 1 minute or less leaves the offset unchanged.
		if (appointmentCalendar.getTimeGrid() != null && appointmentCalendar.getTimeGrid() > 1) { // Calendar hat TimeGrids > 1
			// Example: offset 487 with a 15-minute grid gives 487 % 15 = 7, so 480 minutes remain,
			// which is 08:00.
			int m = timeOffset % appointmentCalendar.getTimeGrid();
			timeOffset -= m;
		}
		// Minutes are turned into milliseconds of the day; the largest minute of a day, 1439,
		// gives 86,340,000, which still fits in an int.
		return LocalTime.fromMillisOfDay(timeOffset * 60 * 1000); // Minuten in milliseconds
	}

	public static Appointment setTime(Shell shell, Appointment appointment, Map<String, Calendar> calendarCache) {
		// The cache is shared by the caller across appointments so each calendar ex-id is fetched
		// once.
		Calendar calendar = calendarCache.get(appointment.getCalendarExId());
		if (calendar == null) {
			// A null lookup result is also stored, but get then returns null again, so that ex-id
			// is fetched again the next time.
			calendar = shell.getBackendProxyFactory().createProxy("Appointment", AppointmentConfigService.class).findCalendarByExId(appointment.getCalendarExId());
			// efficiency improvement by caching
			calendarCache.put(appointment.getCalendarExId(), calendar);
		}

		// Without a calendar or an offset the stored time is left as it is.
		if (calendar != null && appointment.getTimeOffset() != null) {
			appointment.setTime(fitTimeToCalendarGrid(appointment.getTimeOffset(), calendar));
		}
		return appointment;
	}

	/**
	 * Builds the id lookup for processOriginalAppointment and checks that each appointment's
	 * reminders come from one side only.
	 */
	private static Map<String, Appointment> validateReminders(final Collection<Appointment> appointments) {
		Map<String, Appointment> idMap = new HashMap<>();

		// Ensure either all provided reminders are created by a patient or all are created by a practice
		for (final Appointment appointment : appointments) {
			if (CollectionUtils.isNotEmpty(appointment.getReminders())) {
				// The flags are reset per appointment, so different appointments may differ in
				// origin.
				boolean createdByPatient = false;
				boolean createdByPractice = false;
				for (final Reminder reminder : appointment.getReminders()) {
					final boolean currentCreatedByPractice = reminder.isCreatedByPractice();
					createdByPatient |= !currentCreatedByPractice;
					createdByPractice |= currentCreatedByPractice;

					// Example: reminders [practice, patient] set both flags on the second entry
					// and throw; [patient, patient] pass.
					if (createdByPatient && createdByPractice) {
						throw new BadArgumentException("A practice must not change reminders of appointments which were created by a patient.");
					}
				}
			}

			// Appointments with the same id overwrite each other; the last one wins.
			idMap.put(appointment.getId(), appointment);
		}
		return idMap;
	}

	/**
	 * Fügt Physician Namen wenn nicht gesetzt.
	 * sucht nach Physician und setzt nur wenn genau 1 Treffer.
	 *
	 * @param appointment Appointment mit ExId von Physician
	 */
	public static void addPhysicianData(Shell shell, Appointment appointment) {
		// Runs only when the name or the id is missing and an ex-id is there to search by.
		if ((StringUtils.isEmpty(appointment.getPhysician()) || StringUtils.isEmpty(appointment.getPhysicianId())) && StringUtils.isNotEmpty(appointment.getPhysicianExId())) {
			List<Physician> physicians = findPhysiciansByInstitutionAndExId(shell, appointment.getPhysicianExId());
			// Zero or several matches leave the appointment unchanged, so an ambiguous ex-id never
			// picks a physician.
			if (physicians.size() == 1) {
				Physician physician = physicians.get(0);
				appointment.setPhysician(physician.getName());
				appointment.setPhysicianId(physician.getId());
			}
		}
	}

	public static List<Physician> findPhysiciansByInstitutionAndExId(Shell shell, String physicianExId) {
		Map<String, Collection<String>> map = new HashMap<>();
		// The search is limited to the logged-in participant, with the single ex-id as its only
		// value.
		map.put(shell.getLoginState().getParticipantId(), Collections.singletonList(physicianExId));
		return shell.getAppointmentService().findPhysiciansByInstitutionAndExId(map);
	}

	public static void setReminderByPractice(Shell shell, Appointment appointment) {
		// Every reminder is overwritten, including ones already flagged; the list must be
		// non-null, which prepareAppointmentsToBeCreated checks before calling.
		for (Reminder reminder : appointment.getReminders()) {
			// reminders count as created by the practice only if logged in as a practice
			reminder.setCreatedByPractice(shell.getLoginState().getUserType() == UserType.PRACTICE);
		}

	}

	public static void validateAppointmentStatus(Appointment appointment) {
		// Seven statuses pass; any other one, including null, throws.
		if (appointment.getStatus() != AppointmentStatus.ACCEPTED &&
				appointment.getStatus() != AppointmentStatus.AUTO_ACCEPTED &&
				appointment.getStatus() != AppointmentStatus.REMOTE_ACCEPTED &&
				appointment.getStatus() != AppointmentStatus.REMOTE_ADJUSTED &&
				appointment.getStatus() != AppointmentStatus.WITHDRAWN &&
				appointment.getStatus() != AppointmentStatus.REMOTE_REJECTED &&
				appointment.getStatus() != AppointmentStatus.REJECTED) {

			throw new BadArgumentException("Original appointment (uid=" + appointment.getId() +
                    ") not in the correct state (ACCEPTED, AUTO_ACCEPTED, REMOTE_ACCEPTED, " +
                    "REMOTE_ADJUSTED, REMOTE_REJECTED, REJECTED)." );
		}
	}

	public static Appointment getAppointmentJsonMapper(final Appointment original) {
		try {
			// A roundtrip Appointment -> JSon String -> Appointment is used to deep clone the original appointment
			return JsonMapper.fromJson(
					JsonMappingFactory.defaultFactory(),
					JsonMapper.toJson(JsonMappingFactory.defaultFactory(), original),
					Appointment.class);
		} catch (IOException e) {
			throw new BadStateException(e);
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
	 */
	public static boolean equalsCompare(Object a, Object b) {
		return (a == b) || (a != null && a.equals(b));
	}

	public static boolean reminderEqual(Reminder originalReminder, Reminder adjustedReminder) {
		// Two nulls count as equal, one null as unequal.
		if(originalReminder == null && adjustedReminder == null){
			return true;
		}

		if((originalReminder == null && adjustedReminder != null) || (originalReminder != null && adjustedReminder == null)){
			return false;
		}

		// Compares unit, practice flag, value, message and channel; the notification id is left
		// out, so a clone with a new id still counts as equal.
		return originalReminder.getUnit() == adjustedReminder.getUnit() &&
				originalReminder.isCreatedByPractice() == adjustedReminder.isCreatedByPractice() &&
				equalsCompare(originalReminder.getValue(), adjustedReminder.getValue()) &&
				StringUtils.equals(originalReminder.getMessage(), adjustedReminder.getMessage()) &&
				StringUtils.equals(originalReminder.getChannel(), adjustedReminder.getChannel());
	}

	/**
	 * True when both are empty or null, or when they have the same size and every original has an
	 * equal reminder in the adjusted collection.
	 */
	public static boolean allReminderEqual(Collection<Reminder> originalReminders, Collection<Reminder> adjustedReminders) {
		if (CollectionUtils.isEmpty(originalReminders) && CollectionUtils.isEmpty(adjustedReminders)) {
			return true;
		}
		// The size check comes after the empty checks, so by then both collections are non-null.
		if ((CollectionUtils.isNotEmpty(originalReminders) && CollectionUtils.isEmpty(adjustedReminders)) ||
				(CollectionUtils.isEmpty(originalReminders) && CollectionUtils.isNotEmpty(adjustedReminders)) || (originalReminders.size() != adjustedReminders.size())) {
			return false;
		}

		// Each original is searched against all adjusted reminders, which makes the cost quadratic
		// in the number of reminders.
		for (Reminder originalReminder : originalReminders) {
			boolean foundEqualReminder = false;
			for (Reminder adjustedReminder : adjustedReminders) {
				foundEqualReminder = reminderEqual(originalReminder, adjustedReminder);
				if (foundEqualReminder) {
					break;
				}
			}
			if (!foundEqualReminder) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Marks each adjusted reminder that has no equal original as created by the practice; matched
	 * ones keep their flag.
	 */
	public static void setReminderIsPracticeCreated(Collection<Reminder> originalReminders, Collection<Reminder> adjustedReminders) {
		if (CollectionUtils.isNotEmpty(adjustedReminders)) {
			// A null original collection becomes empty, so every adjusted reminder is then marked.
			originalReminders = CollectionUtils.emptyIfNull(originalReminders);
			for (Reminder adjustedReminder : adjustedReminders) {
				boolean match = false;
				for (final Reminder originalReminder : originalReminders) {
					match = reminderEqual(originalReminder, adjustedReminder);
					if (match) {
						break;
					}
				}
				if (!match) {
					adjustedReminder.setCreatedByPractice(true);
				}
			}
		}
	}

	/**
	 * Fills a new Patient object with data from the input patient object.
	 * The address is not copied.
	 * 
	 * @param patient
	 * @param onlyRemoteContractRelevant
	 * @return the new patient or null if the input patient is null
	 */
	public static Patient convertPatient(final Patient patient, final boolean onlyRemoteContractRelevant) {

		// Null in gives null out; any other input gives a new Patient with personal data and
		// insurance data both set.
		if (patient == null) {
			return null;
		}

		Patient result = new Patient();

		result.setCgmId(patient.getCgmId());
		result.setCgmNumber(patient.getCgmNumber());

		// Personal data is always set, even empty when the source has none.
		final Person personalData = new Person();
		final Person tmpPersonalData = patient.getPersonalData();

		if (tmpPersonalData != null) {

			personalData.setGivenName(tmpPersonalData.getGivenName());
			personalData.setMiddleName(tmpPersonalData.getMiddleName());

			personalData.setFamilyName(tmpPersonalData.getFamilyName());

			personalData.setDateOfBirth(tmpPersonalData.getDateOfBirth());
			personalData.setGender(tmpPersonalData.getGender());
			personalData.setTitle(tmpPersonalData.getTitle());
			personalData.setSalutation(tmpPersonalData.getSalutation());

			// Telecom entries are new objects, but their user codes and type are the same
			// references as the source's.
			final Collection<Telecom> telecoms = new LinkedList<>();
			if (tmpPersonalData.getTelecoms() != null) {
				for (Telecom tmpTelecom : tmpPersonalData.getTelecoms()) {
					Telecom telecom = new Telecom();
					telecom.setTelecomData(tmpTelecom.getTelecomData());
					telecom.setUserCodes(tmpTelecom.getUserCodes());
					telecom.setType(tmpTelecom.getType());
					telecoms.add(telecom);
				}
			}
			// The telecom list is set even when empty, so the result never has null telecoms when
			// source data existed.
			personalData.setTelecoms(telecoms);

		}
		result.setPersonalData(personalData);

		// Properties included as empty well
		final InsuranceData insuranceData = new InsuranceData();
		if (onlyRemoteContractRelevant) {
			insuranceData.setPrivateInsurance(false);
		} else if (patient.getInsuranceData() != null) {
			insuranceData.setPrivateInsurance(patient.getInsuranceData().isPrivateInsurance());
			insuranceData.setInsuranceName(patient.getInsuranceData().getInsuranceName());
		}
		result.setInsuranceData(insuranceData);

		return result;
	}

	/**
	 * Checks whether the logged in institution has an active remote contract (result is cached per participant)
	 * @param shell
	 * @return true if a remote contract exists
	 */
	public static boolean hasRemoteContract(Shell shell) {
		// The logged-in participant id is the cache key, so different institutions get separate
		// answers.
		String participantId = shell.getLoginState().getParticipantId();

		// A cached answer, true or false, is returned without a backend call.
		if(hasRemoteContractCache.containsKey(participantId)) {
			return hasRemoteContractCache.get(participantId);
		}

		// Asks the contract service for the participant's service statuses as an institution.
		List<ServiceStatus> serviceStatusList = shell.getBackendProxyFactory().createProxy("Contract", ContractService.class)
				.getServiceStatusList(participantId, ParticipantType.INSTITUTION);

		for(ServiceStatus serviceStatus: serviceStatusList) {
			// Null entries and contracts not INITIATED or ACTIVE are skipped.
			if(serviceStatus != null && isActiveContract(serviceStatus)) {
				// An active service whose identifier is WEBEDITION counts directly; otherwise its
				// features are checked.
				if (serviceStatus.getService() != null && SERVICE_WEBEDITION.equals(serviceStatus.getService().getIdentifier())) {
					hasRemoteContractCache.put(participantId, true);
					return true;
				} else if (hasRemoteFeature(serviceStatus)) {
					hasRemoteContractCache.put(participantId, true);
					return true;
				}
			}
		}

		// A negative answer is cached as well, so later calls also skip the backend.
		hasRemoteContractCache.put(participantId, false);
		return false;
	}

	private static boolean isActiveContract(ServiceStatus serviceStatus) {
		// A contract that is only initiated already counts as active here.
		return NetworkState.INITIATED.equals(serviceStatus.getActivationStateOfContract()) ||
				NetworkState.ACTIVE.equals(serviceStatus.getActivationStateOfContract());
	}

	/**
	 * Feature names that hasRemoteFeature accepts; any one of them is enough.
	 */
	public static final String PRODUCT_WEB_ACCESS = "WEB_ACCESS";
	public static final String PRODUCT_REMOTE = "ESERVICES_REMOTE";
	public static final String PRODUCT_REMOTE_ONLY = "ESERVICES_REMOTE_ONLY";
	/**
	 * Service identifier that counts as a remote contract regardless of features.
	 */
	public static final String SERVICE_WEBEDITION = "WEBEDITION";

	private static boolean hasRemoteFeature(ServiceStatus serviceStatus) {
		// A null or empty feature list means no remote feature.
		if(CollectionUtils.isEmpty(serviceStatus.getFeatures())) {
			return false;
		}

		for (String feature: serviceStatus.getFeatures()) {
			if(PRODUCT_REMOTE.equals(feature) || PRODUCT_REMOTE_ONLY.equals(feature) || PRODUCT_WEB_ACCESS.equals(feature)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies every differing field from input onto toAdjust and returns the set of change kinds,
	 * which the caller reduces with populateMapBaseOnChangeTypeWithAppointmentId. The order
	 * matters: the time offset is copied before the time is rebuilt from it, and the old location
	 * is read before it is overwritten.
	 */
	public static Set<AppointmentChangeType> updateAppointmentChangeType(@Nonnull final Appointment toAdjust, @Nonnull final Appointment input, final Shell shell) {

		final Set<AppointmentChangeType> appointmentChangeTypeResult = new HashSet<AppointmentChangeType>();

		// Each check below compares first, then copies the input value, so toAdjust ends up
		// matching input for all handled fields.
		if (!equalsCompare(toAdjust.getCalendarExId(), input.getCalendarExId())) {
			toAdjust.setCalendarExId(input.getCalendarExId());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		// Type ex-id, name and id each raise both INTERNAL and APPOINTMENT_TYPE_CHANGED; the set
		// keeps one entry of each however many differ.
		if (!equalsCompare(toAdjust.getTypeExId(), input.getTypeExId())) {
			toAdjust.setTypeExId(input.getTypeExId());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
			appointmentChangeTypeResult.add(AppointmentChangeType.APPOINTMENT_TYPE_CHANGED);
		}

		// Name of AppointmentType only
		if (!equalsCompare(toAdjust.getType(), input.getType())) {
			toAdjust.setType(input.getType());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
			appointmentChangeTypeResult.add(AppointmentChangeType.APPOINTMENT_TYPE_CHANGED);
		}

		// This is the real TypeID
		if (!equalsCompare(toAdjust.getTypeId(), input.getTypeId())) {
			toAdjust.setTypeId(input.getTypeId());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
			appointmentChangeTypeResult.add(AppointmentChangeType.APPOINTMENT_TYPE_CHANGED);
		}

		if (!equalsCompare(toAdjust.getVideoAppointment(), input.getVideoAppointment())) {
			toAdjust.setVideoAppointment(input.getVideoAppointment());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		if (!equalsCompare(toAdjust.getExId(), input.getExId())) {
			toAdjust.setExId(input.getExId());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		// An offset change also flags reminders, and the new offset is used further down to work
		// out the time of day.
		if (!equalsCompare(toAdjust.getTimeOffset(), input.getTimeOffset())) {
			toAdjust.setTimeOffset(input.getTimeOffset());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
			appointmentChangeTypeResult.add(AppointmentChangeType.REMINDER_CHANGED);
		}

		if (!equalsCompare(toAdjust.getTimeDuration(), input.getTimeDuration())) {
			toAdjust.setTimeDuration(input.getTimeDuration());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		if (!equalsCompare(toAdjust.getPhysicianExId(), input.getPhysicianExId())) {
			toAdjust.setPhysicianExId(input.getPhysicianExId());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		if (!equalsCompare(toAdjust.getPhysician(), input.getPhysician())) {
			toAdjust.setPhysician(input.getPhysician());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		// Consent changes also count as a reminder change.
		if (!equalsCompare(toAdjust.getConsentToBeContacted(), input.getConsentToBeContacted())) {
			toAdjust.setConsentToBeContacted(input.getConsentToBeContacted());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
			appointmentChangeTypeResult.add(AppointmentChangeType.REMINDER_CHANGED);
		}

		// Null or empty input mdo ids leave the stored ids as they are, so documents cannot be
		// removed here.
		if(CollectionUtils.isNotEmpty(input.getMdoIds())) {

			if(CollectionUtils.isNotEmpty(toAdjust.getMdoIds())) {
				for (String mdoId : input.getMdoIds()) {
					// Example: stored [a, b] and input [b, c] gives DOCUMENTS_ADDED for c; then
					// the list is replaced by [b, c].
					if (!toAdjust.getMdoIds().contains(mdoId)) {
						appointmentChangeTypeResult.add(AppointmentChangeType.DOCUMENTS_ADDED);
					}
				}
			} else {
				appointmentChangeTypeResult.add(AppointmentChangeType.DOCUMENTS_ADDED);
			}

			toAdjust.setMdoIds(input.getMdoIds());
		}

		// The notes use a null-aware comparison, so a note cleared to null also counts as a NOTE
		// change.
		if ( input.getInstitutionNote() == null ? toAdjust.getInstitutionNote() != null : !input.getInstitutionNote().equals(toAdjust.getInstitutionNote())) {
			toAdjust.setInstitutionNote(input.getInstitutionNote());
			appointmentChangeTypeResult.add(AppointmentChangeType.NOTE);
		}

		if ( input.getInternalNote() == null ? toAdjust.getInternalNote() != null : !input.getInternalNote().equals(toAdjust.getInternalNote())) {
			toAdjust.setInternalNote(input.getInternalNote());
			appointmentChangeTypeResult.add(AppointmentChangeType.NOTE);
		}

		// The patient ex-id is compared ignoring case, so a case-only difference is neither
		// reported nor copied.
		if ( input.getPatientExId() == null ? toAdjust.getPatientExId() != null : !input.getPatientExId().equalsIgnoreCase(toAdjust.getPatientExId())) {
			toAdjust.setPatientExId(input.getPatientExId());
			appointmentChangeTypeResult.add(AppointmentChangeType.NOTE);
		}

		if ( input.getAdditionalInfo() == null ? toAdjust.getAdditionalInfo() != null : !input.getAdditionalInfo().equals(toAdjust.getAdditionalInfo())) {
			toAdjust.setAdditionalInfo(input.getAdditionalInfo());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		if ( input.getConfirmationNote() == null ? toAdjust.getConfirmationNote() != null : !input.getConfirmationNote().equals(toAdjust.getConfirmationNote())) {
			toAdjust.setConfirmationNote(input.getConfirmationNote());
			appointmentChangeTypeResult.add(AppointmentChangeType.INTERNAL);
		}

		// Location name and ex-id are compared ignoring case; a change in either copies both.
		if ( (input.getLocation() == null ? toAdjust.getLocation() != null : !input.getLocation().equalsIgnoreCase(toAdjust.getLocation()))  ||
				(input.getLocationExId() == null ? toAdjust.getLocationExId() != null : !input.getLocationExId().equalsIgnoreCase(toAdjust.getLocationExId())) ) {
			appointmentChangeTypeResult.add(AppointmentChangeType.NOTE);
			// PATIENT is added only when a non-empty location was there before; setting a first
			// location is a NOTE change only.
			if (toAdjust.getLocation() != null && !toAdjust.getLocation().isEmpty()) {
				appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT);
			}
			toAdjust.setLocation(input.getLocation());
			toAdjust.setLocationExId(input.getLocationExId());
		}

		// A date change affects the patient and the reminders.
		if (!equalsCompare(toAdjust.getDate(), input.getDate())) {
			toAdjust.setDate(input.getDate());
			appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT);
			appointmentChangeTypeResult.add(AppointmentChangeType.REMINDER_CHANGED);
		}

		// A different owner id is reported as PATIENT_CHANGED.
		if (!equalsCompare(toAdjust.getOwnerId(), input.getOwnerId())) {
			toAdjust.setOwnerId(input.getOwnerId());
			appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT_CHANGED);
		}

		// Changed reminders
		if (!allReminderEqual(toAdjust.getReminders(), input.getReminders())) {

			// Reminder edits are refused unless the stored appointment was created by PRACTICE or
			// CALL_CENTER, compared ignoring case.
			if(!toAdjust.getCreatedBy().equalsIgnoreCase("PRACTICE") && !toAdjust.getCreatedBy().equalsIgnoreCase("CALL_CENTER") ) {
				throw new BadArgumentException("The practice is not allowed to change appointment reminders created by the patient");
			}

			// This flags the input's new reminders as practice-created; the stored reminders are
			// then checked, and any patient-created one blocks the change.
			setReminderIsPracticeCreated(toAdjust.getReminders(), input.getReminders());
			if (CollectionUtils.isNotEmpty(toAdjust.getReminders())) {
				for (final Reminder reminder : toAdjust.getReminders()) {
					if (!reminder.isCreatedByPractice()) {
						throw new BadArgumentException("If a patient created or changed the reminders, the practice is not allowed to change them again");
					}
				}
			}

			appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT);
			appointmentChangeTypeResult.add(AppointmentChangeType.REMINDER_CHANGED);
		}


		// note: do not use a DateTime as underlying type otherwise --> .equals(LocalTime) always returns false
		final LocalTime originalTime = toAdjust.getTime();
		// Builds the new time from midnight plus the offset, which was already copied from input
		// above.
		LocalTime adjustedTime = LocalTime.MIDNIGHT.plusMinutes(toAdjust.getTimeOffset());

		Calendar calendar = null;
		if (StringUtils.isNotBlank(toAdjust.getCalendarExId())) {
			calendar = shell.getBackendProxyFactory().createProxy("Appointment", AppointmentConfigService.class).findCalendarByExId(toAdjust.getCalendarExId());
		}
		// With a calendar the time is snapped to its grid, so for a 15-minute grid an offset of
		// 487 gives 08:00 instead of 08:07.
		if (calendar != null) {
			adjustedTime = fitTimeToCalendarGrid(toAdjust.getTimeOffset(), calendar);
		}

		// Only a real change of the time of day counts; a snapped time equal to the stored one
		// adds nothing.
		if (!equalsCompare(adjustedTime, originalTime)) {
			appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT);
			toAdjust.setTime(adjustedTime);
		}


		// A chain group id is set once and never replaced by a later input.
		if (toAdjust.getChainGroupId() == null && input.getChainGroupId() != null) {
			toAdjust.setChainGroupId(input.getChainGroupId());
		}

		// Change patient
		if (hasRemoteContract(shell) && input.getPatient() != null) {

				if (toAdjust.getPatient() == null) {
					toAdjust.setPatient(new Patient());
				}

				// PATIENT_ADDED when the input patient has a cgmId and the stored one has none;
				// every other case, even an unchanged patient, counts as PATIENT_CHANGED.
				if (input.getPatient().getCgmId() != null && !input.getPatient().getCgmId().isEmpty() &&
						(toAdjust.getPatient().getCgmId() == null || toAdjust.getPatient().getCgmId().isEmpty())) {
					appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT_ADDED);
				} else {
					appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT_CHANGED);
				}

				// The stored patient is replaced by a reduced copy without address and with no
				// insurance name.
				toAdjust.setPatient(convertPatient(input.getPatient(), true));
			}

			// This lookup and the deletion check below run whether or not the patient block above
			// was entered.
			final byte[] patientPseudonym = shell.getLoginState().getPatientPseudonymsCache(DSS_PROJECT,
					input.getPatient() != null ? input.getPatient().getCgmId() : null,
					shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class),
					shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));
			// When the context may go, a remote-contract institution keeps a stripped patient,
			// while others drop the patient entirely.
			if (canDeletePatientContext(shell, toAdjust.getPatient(), patientPseudonym)) {
				if (hasRemoteContract(shell)) {
					if (deleteUnusedPatientData(toAdjust.getPatient())) {
						appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT_DELETE);
					}
				} else {
					toAdjust.setPatient(null);
					appointmentChangeTypeResult.add(AppointmentChangeType.PATIENT_DELETE);
				}
			}

		// Disable-notification changes are copied but add no change type.
		if (!equalsCompare(toAdjust.getDisableNotifications(), input.getDisableNotifications())) {
			toAdjust.setDisableNotifications(input.getDisableNotifications());
		}

		return appointmentChangeTypeResult;
	}

	public static boolean checkIfDateOrTimeHasChanged(final Appointment originalAppointment,
		final Appointment adjustedAppointment) {
		// The offsets and dates are compared with equals on the original's values, so those must
		// be non-null.
		return !originalAppointment.getTimeOffset().equals(adjustedAppointment.getTimeOffset())
			|| !originalAppointment.getDate().equals(adjustedAppointment.getDate());
	}

	public static boolean checkIfLocationHasChanged(final Appointment originalAppointment,
		final Appointment adjustedAppointment) {
		// Null-safe comparison of the location names only; the location ex-id is not considered.
		return !StringUtils.equals(originalAppointment.getLocation(), adjustedAppointment.getLocation());
	}

	public static void populateMapBaseOnChangeTypeWithAppointmentId(final Map<String, AppointmentChangeType> changeTypeMap,
		final Appointment appointment, final Set<AppointmentChangeType> change) {
		// Picks one change type by priority: PATIENT_ADDED, then PATIENT, then DOCUMENTS_ADDED,
		// then APPOINTMENT_TYPE_CHANGED, otherwise INTERNAL.
		AppointmentChangeType appointmentChangeType = AppointmentChangeType.INTERNAL;
		if (change.contains(AppointmentChangeType.PATIENT_ADDED)) {
			appointmentChangeType = AppointmentChangeType.PATIENT_ADDED;
		} else if (change.contains(AppointmentChangeType.PATIENT)) {
			appointmentChangeType = AppointmentChangeType.PATIENT;
		} else if (change.contains(AppointmentChangeType.DOCUMENTS_ADDED)) {
			appointmentChangeType = AppointmentChangeType.DOCUMENTS_ADDED;
		} else if (change.contains(AppointmentChangeType.APPOINTMENT_TYPE_CHANGED)) {
			appointmentChangeType = AppointmentChangeType.APPOINTMENT_TYPE_CHANGED;
		}
		// Example: a set of {NOTE, REMINDER_CHANGED} maps to INTERNAL, and {PATIENT,
		// DOCUMENTS_ADDED} maps to PATIENT.
		changeTypeMap.put(appointment.getId(), appointmentChangeType);
	}

	/**
	 * Fills defaults, ad-hoc data, time and physician on each appointment in place and then
	 * encrypts all of them in one call. The calendar cache filled during time snapping is handed
	 * to the encryption.
	 */
	public static Collection<AppointmentEncrypted> prepareAppointmentsToBeCreated(final Shell shell,
		final Collection<Appointment> appointments, final boolean forceKeepPatientData, final boolean isChain) {

		final Map<String, Calendar> calendarCache = new HashMap<>();
		final Map<String, Pair<String, byte[]>> chainGroupIdAdHocMap = new HashMap<>();

		// prepare appointments to be handed over to the Backend: encrypt them
		for (final Appointment appointment : appointments) {

			// Chained appointments must carry a chain group id, and all appointments in one group
			// share one ad-hoc secret and token.
			if (isChain) {
				LifePreconditions.checkNotNullOrEmpty(appointment.getChainGroupId(),
					"chainGroupId must be provided for createChainedAppointments.");
				// The first appointment of a group fixes the pair, so its patient decides the
				// secret for the whole group.
				if (chainGroupIdAdHocMap.get(appointment.getChainGroupId()) == null) {
					final String adHocSecret = AdHocUtils.getAdHocSecret(appointment.getPatient());
					final byte[] adHocToken = AdHocUtils.generateAdHocToken();
					chainGroupIdAdHocMap.put(appointment.getChainGroupId(),
						new Pair<String, byte[]>(adHocSecret, adHocToken));
				}
				final Pair<String, byte[]> pair = chainGroupIdAdHocMap.get(appointment.getChainGroupId());
				appointment.setAdHocSecret(pair.getA());
				appointment.setAdHocToken(pair.getB());
			} else {
				// Outside chains only practices get ad-hoc data, and a token only when a secret
				// could be set.
				if (shell.getLoginState().getUserType() == UserType.PRACTICE) {
					AppointmentAdHocUtils.setAdHocSecretIfPossible(appointment);
					if (appointment.getAdHocSecret() != null) {
						// Only generate a token if AdHocSecret is set.
						// A token only makes sense if a password is set
						appointment.setAdHocToken(AdHocUtils.generateAdHocToken());
					}
				}
			}

			// Reminder ownership is set from the login type, but only for appointments with an
			// institution id and reminders.
			if (StringUtils.isNotEmpty(appointment.getInstitutionId()) && CollectionUtils.isNotEmpty(appointment.getReminders())) {
				setReminderByPractice(shell, appointment);
			}

			// A missing status defaults to ACCEPTED, so created appointments count as confirmed.
			if (appointment.getStatus() == null) {
				appointment.setStatus(AppointmentStatus.ACCEPTED);
			}

			if (shell.getLoginState().getUserType() == UserType.PATIENT) {
				// A patient booking without a patient gets one built from its own login data.
				if (appointment.getPatient() == null) {
					addPatientFromLoginStateToAppointment(shell, appointment);
				}
			}

			// Practices snap times to the calendar grid when a calendar ex-id is set; the cache
			// avoids fetching each calendar more than once.
			if (shell.getLoginState().getUserType() == UserType.PRACTICE) {
				if (appointment.getCalendarExId() != null && !appointment.getCalendarExId().isEmpty()) {
					setTime(shell, appointment, calendarCache);
				}
			}

			if (shell.getLoginState().getUserType() == UserType.PRACTICE) {
				addPhysicianData(shell, appointment);
			}
		}
		return shell.getAppointmentCryptoService().encryptAppointments(appointments, forceKeepPatientData, false,
			calendarCache);
	}

	public static String getAppId(Appointment appointment, Shell shell) {
		// The appointment's own app id wins; an empty one falls back to the shell's.
		return StringUtils.isNotEmpty(appointment.getAppId()) ? appointment.getAppId() : shell.getAppId();
	}

    @Nullable
    public static ElViAccessCode generateElViAccessCodeForVideoAppointment(@Nonnull final String accessCodeToken, @Nonnull final Appointment storedAppointment, @Nullable final String patientCgmId, @Nonnull final Shell shell) {
        // Without a patient, personal data, a non-blank name or a physician id the result is null
        // and no call is made.
        if (storedAppointment.getPatient() != null && storedAppointment.getPatient().getPersonalData() != null) {
	        final String patientName = buildPatientName(storedAppointment.getPatient().getPersonalData().getGivenName(), storedAppointment.getPatient().getPersonalData().getFamilyName());
	        final String physicianId = storedAppointment.getPhysicianId();

	        if (StringUtils.isNotBlank(patientName) && StringUtils.isNotBlank(physicianId)) {
		        try {
			        // Any exception from the service call gives null instead of failing the
			        // caller.
			        return shell.getBackendProxyFactory().createProxy("Teleconsultation", ElViService.class)
				        .getAccessCode(physicianId, patientCgmId, patientName, accessCodeToken);
		        } catch (Exception e) {
			        // calling ElViService not possible, we ignore this
			        return null;
		        }
	        }
        }
	    return null;
    }

	private static String buildPatientName(@Nullable final String givenName, @Nullable final String familyName) {
		final StringBuilder stringBuilder = new StringBuilder();
		// Example: "Anna" and "Meyer" give "Anna Meyer"; with a blank family name the result is
		// "Anna " with a trailing space, and two blanks give "".
		if (StringUtils.isNotBlank(givenName)) {
			stringBuilder.append(givenName).append(' ');
		}
		if (StringUtils.isNotBlank(familyName)) {
			stringBuilder.append(familyName);
		}
		return stringBuilder.toString();
	}

	private static void addPatientFromLoginStateToAppointment(final Shell shell, final Appointment appointment) {
		// Uses the logged-in participant's id, number and personal data, so it only fits patient
		// logins.
		final Patient patient = new Patient();
		patient.setCgmId(shell.getLoginState().getParticipantId());
		patient.setCgmNumber(shell.getLoginState().getParticipantNumber());
		patient.setPersonalData(shell.getLoginState().getPersonalData());
		appointment.setPatient(patient);
	}

	private static boolean getDisableNotificationsValue(final AppointmentProposal proposal) {
		// Reads the proposal type's disable_notifications property; a missing value or anything
		// but "true", ignoring case, gives false.
		String disableNotificationsValue = proposal.getType().getProperties().get("disable_notifications");
		return Boolean.parseBoolean(disableNotificationsValue);
	}
}
