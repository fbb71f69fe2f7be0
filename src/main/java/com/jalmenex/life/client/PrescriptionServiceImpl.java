/*
 * Client-side prescription service that encrypts prescription requests and orderable-drug entries
 * before handing them to backend proxies, and decrypts what those proxies return. The key handlers
 * are chosen once, from the login state's user type at construction, and most calls identify the
 * caller by the pseudonym for dssProjectId. On the patient side, requestPrescriptions fills in
 * patient data, encrypts each request for its institution, submits the batch, copies the returned
 * ids back and mails a confirmation. On the institution side, processPrescriptionRequests re-reads
 * each stored prescription, merges the incoming changes into its decrypted payload, and sends
 * either silent updates or per-patient updates with a notification template chosen from issued and
 * rejected counts and delivery type. A null decryption result is logged and that entry is left
 * out.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.catalogs.api.CatalogService;
import com.jalmenex.life.catalogs.dto.Country;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MdoFilter;
import com.jalmenex.life.client.data.prescription.OrderableDrug;
import com.jalmenex.life.client.data.prescription.PrescriptionDeliveryType;
import com.jalmenex.life.client.data.prescription.PrescriptionRequest;
import com.jalmenex.life.client.util.InstitutionKeyHandler;
import com.jalmenex.life.client.util.KeyHandler;
import com.jalmenex.life.client.util.Pair;
import com.jalmenex.life.client.util.PatientKeyHandler;
import com.jalmenex.life.client.util.PayloadDecryptor;
import com.jalmenex.life.client.util.StringUtils;
import com.jalmenex.life.client.util.legacy.LegacyOrderableDrug;
import com.jalmenex.life.client.util.legacy.LegacyPrescription;
import com.jalmenex.life.client.util.legacy.detectors.OrderableDrugLegacyDetector;
import com.jalmenex.life.client.util.legacy.detectors.PrescriptionRequestLegacyDetector;
import com.jalmenex.life.common.dto.AbstractEncrypted;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.dto.UserType;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.communication.dto.EmailAddress;
import com.jalmenex.life.communication.dto.MessagingTemplateUseCase;
import com.jalmenex.life.communication.dto.MessagingTemplateVariable;
import com.jalmenex.life.communication.dto.Template;
import com.jalmenex.life.mdm.core.Medication;
import com.jalmenex.life.messaging.api.MailingService;
import com.jalmenex.life.messaging.dto.FillerEntry;
import com.jalmenex.life.messaging.dto.FillerString;
import com.jalmenex.life.messaging.dto.MailingObject;
import com.jalmenex.life.messaging.helper.FillerHelper;
import com.jalmenex.life.participant.api.InstitutionAdminService;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.pki.dto.Participant;
import com.jalmenex.life.prescription.PrescriptionAddressUtil;
import com.jalmenex.life.prescription.PrescriptionMailSender;
import com.jalmenex.life.prescription.dto.CustomDeliveryOption;
import com.jalmenex.life.prescription.dto.OrderableDrugEncrypted;
import com.jalmenex.life.prescription.dto.OrderableDrugResponse;
import com.jalmenex.life.prescription.dto.PrescriptionEncrypted;
import com.jalmenex.life.prescription.dto.PrescriptionStatus;
import com.jalmenex.life.prescription.dto.RequestPrescriptionsRequest;
import com.jalmenex.life.prescription.dto.RequestPrescriptionsResponse;
import com.jalmenex.life.serviceinformation.api.ServiceInformationService;
import com.jalmenex.life.shared.cdm.Patient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is final and set in the constructor, so every call reuses the same shell, detectors,
 * key handlers and mail sender.
 */
public class PrescriptionServiceImpl implements PrescriptionService {

	private static final Logger log = LoggerFactory.getLogger(PrescriptionServiceImpl.class);

    /**
     * Each detector wraps its own CatalogService proxy and is passed to every encrypt and decrypt
     * call for its payload type.
     */
    private final PrescriptionRequestLegacyDetector PRESCRIPTION_REQUEST_DETECTOR;
    private final OrderableDrugLegacyDetector ORDERABLE_DRUG_DETECTOR;

    private final Shell shell;
	private final PayloadDecryptor payloadDecryptor;
	/**
	 * Both key handlers come from getKeyHandler; the type argument is inferred from the field they
	 * are assigned to.
	 */
	private final KeyHandler<PrescriptionEncrypted> keyHandlerPrescription;
    private final KeyHandler<OrderableDrugEncrypted> keyHandlerOrderableDrug;

    /**
     * Project id handed to shell.getPseudonym and to the patient pseudonym cache; the same value
     * is used on every backend call that takes a pseudonym.
     */
    private final static String dssProjectId = "AIS.eServices";
    private final PrescriptionMailSender prescriptionMailSender;
	
	public PrescriptionServiceImpl(Shell shell) {
		this.shell = shell;
        this.PRESCRIPTION_REQUEST_DETECTOR = new PrescriptionRequestLegacyDetector(shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class));
        this.ORDERABLE_DRUG_DETECTOR = new OrderableDrugLegacyDetector(shell.getBackendProxyFactory().createProxy("Catalogs", CatalogService.class));
		this.payloadDecryptor = new PayloadDecryptor();
		// getKeyHandler reads the login state here, so the user type at construction decides the
		// key handlers for the whole lifetime of this object.
		this.keyHandlerPrescription = getKeyHandler();
        this.keyHandlerOrderableDrug = getKeyHandler();
        this.prescriptionMailSender = new PrescriptionMailSender(shell);
	}
	
	
	/**
	 * A PATIENT user gets a PatientKeyHandler; any other user type, including a null one, gets an
	 * InstitutionKeyHandler.
	 */
	private <T extends AbstractEncrypted> KeyHandler<T> getKeyHandler() {
		if (UserType.PATIENT == shell.getLoginState().getUserType()) {
			return new PatientKeyHandler<>(shell);
		}
		return new InstitutionKeyHandler<>(shell);
	}

	@Nonnull
	@Override
	public List<PrescriptionRequest> requestPrescriptions (
			@Nonnull String institutionUid,
			@Nonnull List<PrescriptionRequest> prescriptions,
			@Nullable CustomDeliveryOption customDeliveryOption,
			@Nullable String country
	) {

		// The country from the personal address is only a fallback: it is used when the given
		// country is blank, and stays null when there is no address. For example, a blank country
		// and a personal country with code "X" give "X", while a non-blank country is kept as
		// given.
		Country personalCountry = shell.getLoginState().getPersonalData().getAddress() != null ? shell.getLoginState().getPersonalData().getAddress().getCountry() : null;
		if(StringUtils.isBlank(country) && personalCountry != null) {
			country = personalCountry.getCode();
		}
		// These are filled inside the loop. Street and city are overwritten by each MAIL request,
		// so the last MAIL request in list order supplies them. senderInstitutionId becomes
		// institutionUid as soon as any request targets another institution.
		String street = null;
		String city = null;
		String senderInstitutionId = null;

		List<PrescriptionEncrypted> presEncList  = new ArrayList<>();
		for (PrescriptionRequest prescription : prescriptions) {
			PrescriptionEncrypted encrypted = new PrescriptionEncrypted();

			// A fresh Patient built from the login state is attached to each request before
			// encryption, so the encrypted payload carries the requester's identity.
			Patient patient = new Patient();
			patient.setCgmId(shell.getLoginState().getParticipantId());
			patient.setCgmNumber(shell.getLoginState().getParticipantNumber());
			patient.setPersonalData(shell.getLoginState().getPersonalData());
			prescription.setPatient(patient);

			// handle custom delivery
			if(prescription.getDeliveryType() == PrescriptionDeliveryType.CUSTOM) {
				// Throws on the first CUSTOM request that has no option, before anything is sent.
				// Requests already looped over keep the patient and institution set on them.
				if(customDeliveryOption == null) throw new BadArgumentException("At least one prescription request uses the custom delivery type but no customDeliveryOption was specified");
				prescription.setDeliveryTypeValue(customDeliveryOption.getValue());
			}
			// fall back to the given institution if none is set
			if(StringUtils.isBlank(prescription.getInstitutionId())){
				// A request without an institution id is sent to institutionUid; later steps rely
				// on the id being non-blank.
				prescription.setInstitutionId(institutionUid);
			}
			// The target institution's participant is passed to encryptPayload together with the
			// caller's pseudonym, and the result is written into encrypted.
			Participant institutionParticipant = shell.getRawParticipantService().getParticipant(prescription.getInstitutionId());

			payloadDecryptor.encryptPayload(
					institutionParticipant,
					shell.getPseudonym(dssProjectId),
					prescription,
					encrypted,
					PRESCRIPTION_REQUEST_DETECTOR,
					keyHandlerPrescription);


			// The REQUESTED status is set on the encrypted envelope after the payload call, not on
			// the request object.
			encrypted.setStatus(PrescriptionStatus.REQUESTED);

			presEncList.add(encrypted);

			if(prescription.getDeliveryType() == PrescriptionDeliveryType.MAIL){
				// MAIL requests must carry a delivery address; a null one would fail here.
				street = PrescriptionAddressUtil.buildStreet(prescription.getDeliveryAddress().getStreet(), prescription.getDeliveryAddress().getHouseNumber());
				city = PrescriptionAddressUtil.buildCity(prescription.getDeliveryAddress().getZip(), prescription.getDeliveryAddress().getCity());
			}

			// Example: with institutionUid "A", a request for "B" sets senderInstitutionId to "A".
			// If every request targets "A", it stays null.
			if(!prescription.getInstitutionId().isEmpty() && !prescription.getInstitutionId().equals(institutionUid)){
				senderInstitutionId = institutionUid;
			}
		}

		final RequestPrescriptionsRequest req = new RequestPrescriptionsRequest();
		req.setPrescriptionEncryptedList(presEncList);
		req.setLocale(shell.getLocale());
		req.setCountry(country);
		// Mail delivery is flagged exactly when at least one MAIL request was seen, since only
		// that branch sets street.
		req.setMailDelivery(street != null);

		// The claim type is checked before anything is sent to the backend.
		if(!"UN/PW".equals(shell.getLoginState().getClaimType())) throw new BadStateException("Expected Claim of type UN/PW but received type: "+ shell.getLoginState().getClaimType());

		// The batch goes to the "Prescription" proxy in a single call, with senderInstitutionId
		// null unless some request targeted another institution.
		RequestPrescriptionsResponse res = shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).requestPrescriptions(req, senderInstitutionId);


		// Returned ids are matched to requests by position. Pairing stops at the shorter list, so
		// any extra requests keep no id.
		Iterator<String> idIT = res.getPrescriptionEncryptedIdList().iterator();
		Iterator<PrescriptionRequest> prescriptionIT = prescriptions.iterator();

		while (idIT.hasNext() && prescriptionIT.hasNext()) {
			PrescriptionRequest prescriptionRequest = prescriptionIT.next();
			String id = idIT.next();
			prescriptionRequest.setId(id);
			prescriptionRequest.setOriginLanguage(res.getOriginLanguage());
			prescriptionRequest.setAppId(res.getAppId());
		}

		// The confirmation mail goes to the login claim, used as the e-mail address.
		final String recipient = shell.getLoginState().getClaim();

		// Patient fillers come from personal data. Street and city are added only for mail
		// delivery and only when both are non-empty.
		Map<String, FillerEntry> fillerMap = FillerHelper.mapPatientFillers(shell.getLoginState().getPersonalData());

		if(Boolean.TRUE.equals(req.getMailDelivery()) && (StringUtils.isNotEmpty(street) &&  StringUtils.isNotEmpty(city))) {
			fillerMap.put(MessagingTemplateVariable.PATIENT_STREET.getValue(), new FillerString(street));
			fillerMap.put(MessagingTemplateVariable.PATIENT_CITY.getValue(), new FillerString(city));
		}

		// The confirmation is sent through the "Messaging" proxy with the token of the template
		// from the response, which must therefore carry a message template.
		final MailingService mailingService = shell.getBackendProxyFactory().createProxy("Messaging", MailingService.class);
		final EmailAddress email = new EmailAddress();
		email.setAddress(recipient);

		final MailingObject mailingObject = new MailingObject();
		mailingObject.setToken(res.getMessageTemplate().getToken());
		mailingObject.setTemplateFillers(fillerMap);
		mailingObject.setRecipient(email);

		mailingService.sendMessages(Collections.singleton(mailingObject));

		// Returns the caller's own list, now filled with patient, institution, id, origin language
		// and app id.
		return prescriptions;
	}

	@Nonnull
	@Override
	public Collection<PrescriptionRequest> getMyPrescriptionRequests(@Nullable Collection<String> institutionIds, @Nullable ListPage listPage) {
		// The nullable institution ids and page are passed to the backend unchanged, along with
		// the caller's pseudonym; the results are decrypted locally.
		Collection<PrescriptionEncrypted> dtos = shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).getPrescriptionRequests(institutionIds, shell.getPseudonym(dssProjectId), listPage);
		return decryptPrescriptions(dtos);
	}


	/**
	 * Decrypts the prescription requests with their payloads.
	 */
	private Collection<PrescriptionRequest> decryptPrescriptions (Collection<PrescriptionEncrypted> dtos) {
		// Order is kept, but entries whose decryption returns null or throws are logged and
		// dropped, so the result can be shorter than the input.
		List<PrescriptionRequest> dcos = new ArrayList<>();
		for (PrescriptionEncrypted dto : dtos) {
		    try {
		        PrescriptionRequest dco = payloadDecryptor.decryptPayload(dto, LegacyPrescription.class, PrescriptionRequest.class, PRESCRIPTION_REQUEST_DETECTOR, keyHandlerPrescription);
		        if (dco == null) {
		            log.error("Could not decrypt payload of prescription with id={}!", dto.getId());
		            continue;
		        }
		        dcos.add(dco);
		    } catch (Exception e) {
		        log.error("Could not decrypt prescription with id={}!", dto.getId(), e);
		    }
		}
		return dcos;
	}


	@Override
	public void cancelPrescriptionRequests (@Nonnull Collection<String> prescriptionIds) {
		// Each cancel command carries only the id, the CANCELLED status and the caller's
		// pseudonym, with no payload. The update is sent with a null use case and a null
		// institution.
		List<PrescriptionEncrypted> commands = new ArrayList<>();
		for (String prescriptionUid : prescriptionIds) {
			PrescriptionEncrypted encrypted = new PrescriptionEncrypted();
			encrypted.setId(prescriptionUid);
			encrypted.setStatus(PrescriptionStatus.CANCELLED);
			encrypted.setPseudo(shell.getPseudonym(dssProjectId));
			commands.add(encrypted);
		}
		shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).updatePrescriptions(commands, null, null);
	}

	@Nonnull
	@Override
	public List<OrderableDrug> findOrderableDrugs(List<String> institutionIds, boolean getOrderableDrugsFromMedications) {
		OrderableDrugResponse orderableDrugs = shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).findOrderableDrugs(institutionIds, shell.getPseudonym(dssProjectId), getOrderableDrugsFromMedications);
		// Only a null result is skipped here. An exception from decryptPayload, unlike in
		// decryptPrescriptions, goes to the caller.
		List<OrderableDrug> dcos = new ArrayList<>(orderableDrugs.getOrderableDrugEncrypteds().size());
		for (OrderableDrugEncrypted dto : orderableDrugs.getOrderableDrugEncrypteds()) {
			OrderableDrug dco = payloadDecryptor.decryptPayload(dto, LegacyOrderableDrug.class, OrderableDrug.class, ORDERABLE_DRUG_DETECTOR, keyHandlerOrderableDrug);
			if (dco == null) {
				log.error("Could not decrypt payload of OrderableDrug with id={}!", dto.getId());
				continue;
			}
			dcos.add(dco);
		}

		// Medication-derived drugs are added only when the flag is set and the response carries at
		// least one institution config.
		if(getOrderableDrugsFromMedications && orderableDrugs.getInstitutionConfigs() != null && !orderableDrugs.getInstitutionConfigs().isEmpty()) {
			List<MdoFilter> mdoFilterList = new ArrayList<>();
			for (InstitutionConfig config : orderableDrugs.getInstitutionConfigs()) {
				MdoFilter mdoFilter = new MdoFilter();
				// One filter per institution: medication entries only, created by that
				// institution, and optionally limited by a start date.
				mdoFilter.setTypes(new String[]{"core.medication"});
				mdoFilter.setCreator(config.getId());
				// Example: a "prescriptionPeriod" of "30" limits the filter to entries from today
				// minus 30 days; "0" or a negative value leaves the date open; a non-numeric value
				// throws NumberFormatException. The config properties map must be non-null.
				String prescriptionPeriodString = config.getProperties().get("prescriptionPeriod");
				if(prescriptionPeriodString != null && !prescriptionPeriodString.isEmpty()) {
					int prescriptionPeriod = Integer.parseInt(prescriptionPeriodString);
					if (prescriptionPeriod > 0) {
						LocalDate onlyMedicationsAfter = LocalDate.now().minusDays(prescriptionPeriod);
						mdoFilter.setFrom(onlyMedicationsAfter);
					}
				}
				mdoFilterList.add(mdoFilter);
			}

			List<OrderableDrug> orderableDrugsFromMedication = findOrderableDrugsFromMedication(mdoFilterList);
			dcos.addAll(orderableDrugsFromMedication);
		}

		// remove duplicates by PZN
		Set<String> seenPzns = new HashSet<>();
		// Keeps the first drug for each code. Backend drugs are added before medication-derived
		// ones, so they win on a clash. For example, codes [X, Y, X] become [X, Y]. Every drug
		// must have a non-null code object.
		Iterator<OrderableDrug> iterator = dcos.iterator();
		while (iterator.hasNext()) {
			OrderableDrug orderableDrug = iterator.next();
			if (seenPzns.contains(orderableDrug.getCode().getCode())) { // is duplicate
				iterator.remove();
			} else {
				seenPzns.add(orderableDrug.getCode().getCode());
			}
		}

		return dcos;
	}

	@Nonnull
	private List<OrderableDrug> findOrderableDrugsFromMedication(Collection<MdoFilter> mdoFilters) {
		// The raw medical service returns MDO wrappers; each value is cast to Medication because
		// Medication.class was requested.
		Collection<MDO> medications = shell.getRawMedicalService().getEntriesByMdoFilter(mdoFilters, Medication.class);
		List<OrderableDrug> result = new ArrayList<>();
		for(MDO mdo : medications) {
			Medication m = (Medication) mdo.getValue();

			// only use medications with PZNs which are prescribable
			if(!hasPzn(m)) {
				continue;
			}

			OrderableDrug orderableDrug = mapMedicationToOrderableDrug(mdo, m);
			result.add(orderableDrug);
		}
		return result;
	}

	/**
	 * True only when the drug, its code object and the code string are all present and the string
	 * is non-empty.
	 */
	private boolean hasPzn(Medication m) {
		return m.getDrug() != null
				&& m.getDrug().getCode() != null
				&& m.getDrug().getCode().getCode() != null
				&& !m.getDrug().getCode().getCode().isEmpty();
	}

	/**
	 * Builds the drug from the wrapper and the medication. The entry date becomes the last
	 * prescription date, the creator becomes the institution, and the entry id becomes the drug
	 * id. The dosage form is its description, or null when absent. mdo.getDate() must be non-null.
	 */
	private OrderableDrug mapMedicationToOrderableDrug(MDO mdo, Medication m) {
		OrderableDrug orderableDrug = new OrderableDrug();
		orderableDrug.setLastPrescriptionDate(mdo.getDate().toLocalDate());
		orderableDrug.setInstitutionId(mdo.getCreator());
		orderableDrug.setCode(m.getDrug().getCode());
		orderableDrug.setDosageForm(m.getDrug().getDosageForm() != null ? m.getDrug().getDosageForm().getDescription() : null);
		orderableDrug.setProducer(m.getDrug().getProducer());
		orderableDrug.setId(mdo.getId());
		return orderableDrug;
	}

	@Override
	public void deleteAnsweredPrescriptionRequests (@Nonnull Collection<String> prescriptionIds) {
		// Deletion is done by id in a single backend call, scoped by the caller's pseudonym.
		shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).deletePrescriptions(prescriptionIds, shell.getPseudonym(dssProjectId));
	}

	@Override
	public Collection<PrescriptionRequest> getPendingPrescriptions () {
		// The logged-in participant id is used as the institution id, so this is meant for
		// institution logins.
		String institutionId = shell.getLoginState().getParticipantId();
		Collection<PrescriptionEncrypted> pendingPrescriptions = shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).getPendingPrescriptions(institutionId);

		return decryptPrescriptions(pendingPrescriptions);
	}
	
	@Override
	public int countPendingPrescriptions() {
		String institutionId = shell.getLoginState().getParticipantId();
		// The count comes straight from the backend, with no decryption.
		return shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).countPendingPrescriptions(institutionId);
	}

	@Override
	public void synchronizeOrderableDrugs (@Nonnull String patientCgmUid, @Nullable Collection<OrderableDrug> drugs) {
		// The patient pseudonym comes from the login state's cache, which is given the
		// ServiceInformation and Participant proxies. It is used both to encrypt and to address
		// the replacement.
		byte[] patientPseudonym = shell.getLoginState().getPatientPseudonymsCache(
				dssProjectId, 
				patientCgmUid, 
                shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class), 
				shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));
		List<OrderableDrugEncrypted> orderableDrugs = new ArrayList<>();
		// With null drugs, nothing is encrypted and replaceOrderableDrugs receives an empty list.
		if(drugs != null){
			// The patient's participant is looked up once and used as the recipient for every
			// drug's encryption.
			Participant participant = shell.getRawParticipantService().getParticipant(patientCgmUid);
			for (OrderableDrug drug : drugs) {
				OrderableDrugEncrypted encrypted = new OrderableDrugEncrypted();
				payloadDecryptor.encryptPayload(
						participant,
						patientPseudonym,
						drug,
						encrypted,
                        ORDERABLE_DRUG_DETECTOR,
                        keyHandlerOrderableDrug);
				orderableDrugs.add(encrypted);
			}
		}
		final String institutionId = shell.getLoginState().getParticipantId();
		shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).replaceOrderableDrugs(institutionId, patientPseudonym, orderableDrugs);
	}

	@Override
	public Collection<OrderableDrug> findOrdableDrugsFromPatient (@Nonnull String patientCgmUid) {
		// Uses the same pseudonym lookup as synchronizeOrderableDrugs, so drugs stored there are
		// found here for the same institution and patient.
		byte[] patientPseudonym = shell.getLoginState().getPatientPseudonymsCache(
				dssProjectId, 
				patientCgmUid, 
                shell.getBackendProxyFactory().createProxy("ServiceInformation", ServiceInformationService.class), 
				shell.getBackendProxyFactory().createProxy("Participant", InstitutionAdminService.class));
		String institutionId = shell.getLoginState().getParticipantId();
		Collection<OrderableDrugEncrypted> orderableDrugs = shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).findOrderableDrugsFromPatient(institutionId, patientPseudonym);
		List<OrderableDrug> dcos = new ArrayList<>(orderableDrugs.size());
		// Decrypted the same way as in findOrderableDrugs: a null result is logged and skipped,
		// and exceptions propagate.
		for (OrderableDrugEncrypted dto : orderableDrugs) {
			OrderableDrug dco = payloadDecryptor.decryptPayload(dto, LegacyOrderableDrug.class, OrderableDrug.class, ORDERABLE_DRUG_DETECTOR, keyHandlerOrderableDrug);
			if(dco == null){
				log.error("Could not decrypt payload of OrderableDrug with Id={}!", dto.getId());
				continue;
			}
			dcos.add(dco);
		}
		return dcos;
	}
	
	@Override
	public void processPrescriptionRequests (Collection<PrescriptionRequest> prescriptions, boolean skipNotification) {
		
		/** map prescription to patient, to send a single mail per patient */
		Map<String, Collection<Pair<PrescriptionRequest,PrescriptionRequest>>> esPrescriptionRequestMap = new HashMap<>();

		// Status-changing updates are collected in commands; updates that keep the stored status
		// go to commandsWithoutNotification.
		List<PrescriptionEncrypted> commands = new ArrayList<>();
		List<PrescriptionEncrypted> commandsWithoutNotification = new ArrayList<>();

		for (PrescriptionRequest prescription : prescriptions) {
			// Each request's stored version is fetched by id, one backend call per request.
			PrescriptionEncrypted originalPrescription = shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).getPrescriptionById(prescription.getId());

			PrescriptionRequest payload = payloadDecryptor.decryptPayload(originalPrescription, LegacyPrescription.class, PrescriptionRequest.class, PRESCRIPTION_REQUEST_DETECTOR, keyHandlerPrescription);
			// A request whose stored payload cannot be decrypted gets neither an update nor a
			// mail.
			if (payload == null) {
				log.error("Could not decrypt payload of prescription with id={}!", prescription.getId());
				continue;
			}

			// Groups by the patient id in the decrypted payload. In each Pair, A is the decrypted
			// stored payload, which getPrescriptionCommand then changes, and B is the caller's
			// request.
			Collection<Pair<PrescriptionRequest, PrescriptionRequest>> patPrescrCollection = esPrescriptionRequestMap.get(payload.getPatient().getCgmId());
			if(patPrescrCollection == null){
				patPrescrCollection = new ArrayList<>();
				esPrescriptionRequestMap.put(payload.getPatient().getCgmId(), patPrescrCollection);
			}
				patPrescrCollection.add(new Pair<>(payload,prescription));

                PrescriptionEncrypted command = getPrescriptionCommand(originalPrescription, payload, prescription);

                // Example: stored REQUESTED and incoming ISSUED goes to the notified path; stored
                // ISSUED and incoming ISSUED, for instance with only a new note, goes to the
                // silent path.
                if(originalPrescription.getStatus() != prescription.getStatus()) {
                    commands.add(command);
                } else {
                    commandsWithoutNotification.add(command);
                }
		}
		
        // Silent updates are sent first, as one batch with a null use case and a null institution.
        if(!commandsWithoutNotification.isEmpty()) {
            // no notification will be send
            shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).updatePrescriptions(commandsWithoutNotification, null, null);
        }

        // Only status-changing commands reach the per-patient update and mail step.
        if(!commands.isEmpty()) {
			updateAndSendPrescriptionNotification(commands, esPrescriptionRequestMap);
		}
	}

	private PrescriptionEncrypted getPrescriptionCommand(PrescriptionEncrypted originalPrescription, PrescriptionRequest payload, PrescriptionRequest prescription) {
		// The clone keeps the stored id, version, keys and payload, so the original payload is
		// sent unchanged when nothing below marks it as changed.
		PrescriptionEncrypted command = clonePrescription(originalPrescription);

		// The new status goes on both the payload and the command. A status change alone leaves
		// payloadChanged false, so only the envelope status changes.
		payload.setStatus(prescription.getStatus());
		command.setStatus(prescription.getStatus());

		boolean payloadChanged = false;

		// A null incoming delivery type, or one equal to the stored type, leaves the payload
		// alone.
		if(prescription.getDeliveryType() != null && prescription.getDeliveryType() != payload.getDeliveryType()){
			payload.setDeliveryType(prescription.getDeliveryType());
			payloadChanged = true;
		}


		// A null or empty note is ignored, so a note cannot be cleared this way.
		if(prescription.getNotePhysician() != null && !prescription.getNotePhysician().isEmpty()){
			payload.setNotePhysician(prescription.getNotePhysician());
			payloadChanged = true;
		}

		if(prescription.getDeliveryTypeValue() != null && !prescription.getDeliveryTypeValue().isEmpty()){
			payload.setDeliveryTypeValue(prescription.getDeliveryTypeValue());
			payloadChanged = true;
		}

		// On any change, the payload is encrypted again for the patient's participant with the
		// command's stored pseudonym, replacing the payload carried over from the stored copy.
		if(payloadChanged){

			Participant participant = shell.getRawParticipantService().getParticipant(payload.getPatient().getCgmId());
			payloadDecryptor.encryptPayload(participant, command.getPseudo(), payload, command, PRESCRIPTION_REQUEST_DETECTOR, keyHandlerPrescription);
		}

		return command;
	}

	/**
	 * Field-by-field copy, so the fetched object is not modified. Status is not copied;
	 * getPrescriptionCommand sets it.
	 */
	private PrescriptionEncrypted clonePrescription(PrescriptionEncrypted prescription) {

		PrescriptionEncrypted clone = new PrescriptionEncrypted();

		clone.setId(prescription.getId());
		clone.setObjVersion(prescription.getObjVersion());
		clone.setPseudo(prescription.getPseudo());
		clone.setKeyPatient(prescription.getKeyPatient());
		clone.setKeyInstitution(prescription.getKeyInstitution());
		clone.setSymmetricKeyPatient(prescription.getSymmetricKeyPatient());
		clone.setSymmetricKeyInstitution(prescription.getSymmetricKeyInstitution());
		clone.setPayload(prescription.getPayload());
		clone.setPayloadEncoding(prescription.getPayloadEncoding());
		clone.setPseudo(prescription.getPseudo());
		clone.setInstitutionId(prescription.getInstitutionId());
		clone.setCreatedOn(prescription.getCreatedOn());
		clone.setModifiedOn(prescription.getModifiedOn());

		return clone;
	}

	/**
	 * For each patient group, picks that patient's status-changing commands, derives template
	 * inputs from all of the group's requests, updates them with the chosen use case, then sends
	 * the mail.
	 */
	private void updateAndSendPrescriptionNotification(Collection<PrescriptionEncrypted> commands, Map<String, Collection<Pair<PrescriptionRequest, PrescriptionRequest>>> esPrescriptionRequestMap) {
		
			// for each patient (entry esPrescriptionRequest Map)
			for(Collection<Pair<PrescriptionRequest, PrescriptionRequest>> patientPrescriptionRequests : esPrescriptionRequestMap.values()){
				// A failed mail for one patient is logged, and the loop continues with the next
				// patient. A failed update is passed on to the caller.
					List<PrescriptionEncrypted> patientCommands = new ArrayList<>();
					// Ids come from the caller's requests (the B side), which match the command
					// ids because each command is cloned from the prescription fetched by that id.
					Set<String> patientPrescriptionIds = new HashSet<>();
					for(Pair<PrescriptionRequest, PrescriptionRequest> comp : patientPrescriptionRequests){
						patientPrescriptionIds.add(comp.getB().getId());
					}
					for(PrescriptionEncrypted command : commands){
						if(patientPrescriptionIds.contains(command.getId())){
							patientCommands.add(command);
						}
					}
					// Groups whose requests all kept their status were already updated silently
					// and get no mail.
					if(patientCommands.isEmpty()){
						continue;
					}

					// Counts cover every request in the group, including any in the silent path.
					// Example: two ISSUED and one REJECTED give issuedCount 2 and rejectedCount 1,
					// which leads to the MIXED template.
					int issuedCount = 0;
					int rejectedCount = 0;
					String physicianNote = "";
					PrescriptionDeliveryType deliveryType = null;
					boolean forcePickup = false;
					for(Pair<PrescriptionRequest, PrescriptionRequest> comp : patientPrescriptionRequests){
						/**
						 * FILTER: how many with status issued and rejected,
						 * stored in counters
						 */
						if(comp.getB().getStatus() == PrescriptionStatus.ISSUED){
							issuedCount++; // increment issued counter
							// The first ISSUED request's delivery type is kept unless any request
							// in the group is PICKUP, which overrides it.
							if(deliveryType == null) {
								deliveryType = comp.getB().getDeliveryType();
							}
						} else if(comp.getB().getStatus() == PrescriptionStatus.REJECTED){
							rejectedCount++; // increment rejected counter
						} /* else do nothing cause it is cancelled */

						/**
						 * DIRECTION #2: How many with physician note?
						 * - if at least one of all the prescription have a
						 * physicianNoteshow it in the email
						 */
						if(comp.getB().getNotePhysician() != null && !comp.getB().getNotePhysician().isEmpty() && (physicianNote == null || physicianNote.isEmpty())){
							// The first non-empty note in group order is kept for the whole mail.
							physicianNote = comp.getB().getNotePhysician();
						}

						/**
						 * DIRECTION #3: Delivery type - if it is changed by
						 * the physician, the new delivery type has to be set
						 * everywhere
						 */

						if(comp.getB().getDeliveryType() == PrescriptionDeliveryType.PICKUP){
							// A single PICKUP request switches the whole mail to pickup and clears
							// the delivery addresses below.
							deliveryType = PrescriptionDeliveryType.PICKUP;
							// if delivery type is pickup, delivery address is no
							// longer needed!
							forcePickup = true;
						}


					}
					
					/**
					 * storing the prescription requests with either physician
					 * note or set new delivery type
					 */
					PrescriptionRequest modifiedOriginal = patientPrescriptionRequests.iterator().next().getA();
					// The first pair in the group, in input order, stands for the whole group in
					// the mail and in the institution id sent with the update.
					PrescriptionRequest modifiedRequest = patientPrescriptionRequests.iterator().next().getB();

					// Gets the empty string when no request in the group had a note.
					modifiedRequest.setNotePhysician(physicianNote);

					if(forcePickup){
						modifiedOriginal.setDeliveryAddress(null);
						modifiedRequest.setDeliveryAddress(null);
					}
					if(deliveryType != null) {
						modifiedOriginal.setDeliveryType(deliveryType);
						modifiedRequest.setDeliveryType(deliveryType);
					}

					// building the filler as variables for the template
					Map<String, FillerEntry> additionalParameters = new HashMap<>();

					// Picks the use case and, in the mixed case, adds the two count fillers to
					// additionalParameters for the mail.
					MessagingTemplateUseCase messagingTemplateUseCase = getMessagingTemplateUseCase(issuedCount, rejectedCount, modifiedOriginal, modifiedRequest, additionalParameters);
					/** updating the prescriptions and sending the notification */

					Template template = shell.getBackendProxyFactory().createProxy("Prescription", com.jalmenex.life.prescription.api.PrescriptionService.class).updatePrescriptions(patientCommands, messagingTemplateUseCase, modifiedRequest.getInstitutionId());
					// The mail uses the template returned by the update. The use case is null when
					// the group had no ISSUED or REJECTED request, for example when all were
					// CANCELLED.
					try{
						prescriptionMailSender.sendPrescriptionEmail(modifiedOriginal, modifiedRequest, messagingTemplateUseCase, additionalParameters, template);
					} catch(Exception e){
						log.warn("Failed to send email", e);
					}
			}
		}

	/**
	 * Both counts zero gives null; only issued gives ISSUED; only rejected gives REJECTED; both
	 * non-zero gives MIXED, and the mixed case also stores both counts as string fillers.
	 */
	private MessagingTemplateUseCase getMessagingTemplateUseCase(int issuedCount, int rejectedCount, PrescriptionRequest modifiedOriginal, PrescriptionRequest modifiedRequest, Map<String, FillerEntry> additionalParameters) {
		if(issuedCount == 0 && rejectedCount == 0){
			log.info("No e-mail will be sent, because no issues found!");
			return null;
		} else if(rejectedCount == 0){
			return getPrescriptionTemplateType(PrescriptionStatus.ISSUED, modifiedRequest.getDeliveryType(),
					modifiedOriginal.getDeliveryType(), modifiedRequest.getNotePhysician());
		} else if(issuedCount == 0){
			return getPrescriptionTemplateType(PrescriptionStatus.REJECTED, modifiedRequest.getDeliveryType(),
					modifiedOriginal.getDeliveryType(), modifiedRequest.getNotePhysician());
		} else {
			// Mixed case --> pass the numbers of prescribed and not prescribed drugs to the template
			additionalParameters.put(MessagingTemplateVariable.NUMBER_OF_PRESCRIBED_DRUGS.getValue(), new FillerString(String.valueOf(issuedCount)));
			additionalParameters.put(MessagingTemplateVariable.NUMBER_OF_NOT_PRESCRIBED_DRUGS.getValue(), new FillerString(String.valueOf(rejectedCount)));
			return getPrescriptionTemplateType(PrescriptionStatus.MIXED, modifiedRequest.getDeliveryType(),
					modifiedOriginal.getDeliveryType(), modifiedRequest.getNotePhysician());
		}

	}


	/**
	 * Returns the prescription templates by status and delivery type.
     *
	 * @param status must not be <code>null</code>
	 * @param deliveryType might be <code>null</code>
	 */
	@SuppressWarnings("incomplete-switch")
	private MessagingTemplateUseCase getPrescriptionTemplateType (@Nonnull PrescriptionStatus status, @Nullable PrescriptionDeliveryType deliveryType,
			@Nonnull PrescriptionDeliveryType originalDeliveryType, String notePhysician) {
		// The modified delivery type is preferred, with a fallback to the original one when it is
		// null.
		PrescriptionDeliveryType delType = (deliveryType == null) ? originalDeliveryType : deliveryType;
		switch (status) {
			case REJECTED:
				// A rejection chooses between its two templates by whether the note is non-empty.
				if(notePhysician != null && !notePhysician.isEmpty()){
					return MessagingTemplateUseCase.PRESCRIPTION_REQUEST_REJECTED_WITH_STATEMENT;
				}
				return MessagingTemplateUseCase.PRESCRIPTION_REQUEST_REJECTED_WITH_NO_STATEMENT;
			case ISSUED:
				// ISSUED with no delivery type, or a type other than PICKUP, MAIL or CUSTOM, gets
				// the generic issued template.
				if(delType == null) return MessagingTemplateUseCase.PRESCRIPTION_ISSUED;
				switch (delType) {
					case PICKUP:
						return MessagingTemplateUseCase.PRESCRIPTION_ISSUED_READY_FOR_PICKUP;
					case MAIL:
						return MessagingTemplateUseCase.PRESCRIPTION_ISSUED_SENT_BY_MAIL;
					case CUSTOM:
						return MessagingTemplateUseCase.PRESCRIPTION_ISSUED_CUSTOM_DELIVERY;
					default:
						return MessagingTemplateUseCase.PRESCRIPTION_ISSUED;
				}
			case MIXED:
				// MIXED returns null when there is no delivery type and throws
				// BadArgumentException for any type other than PICKUP, MAIL or CUSTOM.
				if(delType == null) return null;
				switch (delType) {
					case PICKUP:
						return MessagingTemplateUseCase.PRESCRIPTION_ISSUED_READY_FOR_PICKUP_IN_PART;
					case MAIL:
						return MessagingTemplateUseCase.PRESCRIPTION_ISSUED_SENT_BY_MAIL_IN_PART;
					case CUSTOM:
						return MessagingTemplateUseCase.PRESCRIPTION_ISSUED_CUSTOM_DELIVERY_IN_PART;
				    default:
						throw new BadArgumentException("Could not determine email template for " + status + " with delivery type " + delType);
				}
			default:
				// Any other status throws. getMessagingTemplateUseCase only passes ISSUED,
				// REJECTED or MIXED.
				throw new BadArgumentException("Could not determine email template for " + status + " with delivery type " + delType);
		}
	}


	@Override
	public String getServiceName() {
		// Returns a fixed name that identifies this implementation.
		return "LegacyPrescriptionService";
	}

}
