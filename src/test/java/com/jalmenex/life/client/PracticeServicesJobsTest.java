/*
 * Tests a practice's services against SERVER, each test using newly registered practices or
 * patients from shared helpers. It covers the raw and the encrypted direct-connection channel
 * between two practices, transfer data handed over by key, patient matching requests, custodian
 * mappings, aid agencies, pending counts, the service pin, online payment, organisation updates,
 * newsletters and usage statistics. book() writes features straight into the account service held
 * by SERVER, and the contract and statistics tests read them back through the practice's own
 * services.
 */
package com.jalmenex.life.client;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.jalmenex.life.messaging.dto.PushRequest;
import com.jalmenex.life.messaging.dto.PushRequestObject;
import com.jalmenex.life.messaging.dto.PushRequestType;
import com.jalmenex.life.messaging.dto.PushResponseObject;
import com.jalmenex.life.messaging.exceptions.DirectConnectionException;
import com.jalmenex.life.prostorage.dto.G3ConnectivityTransfer;
import com.jalmenex.life.client.data.participant.MatchingRequest;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.participant.dto.MatchingRequestState;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.client.data.participant.CustodianMapping;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.shared.cdm.Person;
import org.joda.time.LocalDate;
import com.jalmenex.life.catalogs.dto.AidAgency;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.appointment.dto.AppointmentPaymentDetails;
import com.jalmenex.life.client.data.PendingRequestCounts;
import com.jalmenex.life.onlinepayment.dto.PaymentMethod;
import com.jalmenex.life.onlinepayment.dto.PaymentMethodSetup;
import com.jalmenex.life.shared.cdm.GenericOrganization;
import com.jalmenex.life.shared.cdm.OrganizationIdentification;
import com.jalmenex.life.common.exceptions.ValidationException;
import com.jalmenex.life.messaging.dto.Newsletter;
import com.jalmenex.life.messaging.dto.NewsletterRegistration;
import com.jalmenex.life.statistics.dto.InstitutionStatistics;
import com.jalmenex.life.client.data.prescription.PrescriptionDeliveryType;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import standin.statistics.LifeClientStatisticsServiceStandIn;
import standin.security.AccountServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

/** A practice's connectivity, contract, payment, status and statistics services. */
class PracticeServicesJobsTest extends StandInTest {

    /**
     * Registers a practice under a unique name and logs it in, so each caller gets a new
     * participant.
     */
    static Shell practice() throws Exception {
        return PatientManagementJobsTest.login(RegistrationJobsTest.registerPractice(uniqueName("practice")));
    }

    /**
     * The logged-in participant id is the one these services take as sender, recipient or
     * institution.
     */
    static String id(Shell shell) {
        return shell.getLoginState().getParticipantId();
    }

    @Test
    void rawPushChannelRelaysARequestToThePollingRecipient() throws Exception {
        Shell sender = practice();
        Shell recipient = practice();
        assertNotNull(sender.getDirectConnectionService().getVersion());
        // With nothing queued, polling for 100 ms returns null rather than throwing.
        assertNull(recipient.getDirectConnectionService().pollRequest(100));

        // The recipient answers on another thread because pushRequest blocks the test thread until
        // a response arrives or 5000 ms pass.
        CompletableFuture<Void> answering = CompletableFuture.runAsync(() -> {
            try {
                PushRequestObject request = recipient.getDirectConnectionService().pollRequest(5000);
                PushResponseObject response = new PushResponseObject();
                // The request id ties this response to the sender's waiting pushRequest.
                response.setRequestId(request.getRequestId());
                // Prefixing "re:" makes the echo distinguishable: "hello" comes back as
                // "re:hello".
                response.setData(("re:" + new String(request.getData(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                recipient.getDirectConnectionService().sendResponse(response);
            } catch (TimeoutException e) {
                // TimeoutException is checked, so it is wrapped to leave the lambda, and join()
                // then fails the test with it.
                throw new IllegalStateException(e);
            }
        });
        PushRequest request = new PushRequest();
        request.setRecipient(id(recipient));
        request.setRequestType(PushRequestType.GET_APPOINTMENTS.name());
        request.setData("hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("re:hello", new String(sender.getDirectConnectionService().pushRequest(request, 5000).getData(), StandardCharsets.UTF_8));
        // Waiting for the answering thread makes any failure there fail this test.
        answering.join();
        // nobody answers: the sender times out
        assertThrows(TimeoutException.class, () -> sender.getDirectConnectionService().ping(id(recipient), 200));
    }

    @Test
    void encryptedCommandIsAnsweredByTheRecipientsListener() throws Exception {
        Shell sender = practice();
        Shell recipient = practice();
        CryptoEngine crypt = CryptoEngine.getSoftwareCrypt();
        DirectConnectionService listening = recipient.getDirectConnectionService();
        // The listener answers REMOTE_COMMAND requests on the recipient's side without the test
        // polling.
        listening.registerListener(PushRequestType.REMOTE_COMMAND, request -> {
            try {
                // The sender's public key arrives in the request with its format; ECDH with the
                // recipient's private key, hashed with SHA-256, gives the AES key, which must
                // match the sender's own derivation for sendCommand to read the answer.
                ECPublicKey senderKey = (ECPublicKey) crypt.createPublicKey("EC",
                        CryptoEngine.createKeySpec(request.getPublicKey(), request.getPublicKeyFormat()));
                byte[] key = crypt.sha256(crypt.ecdh(recipient.getLoginState().getPrivateRC(), senderKey));
                String command = new String(crypt.aesDecrypt(key, request.getData()), StandardCharsets.UTF_8);
                // An exception thrown in the listener reaches the sender as
                // DirectConnectionException, as the second sendCommand checks.
                if (command.equals("fail")) {
                    throw new IllegalArgumentException("unknown command");
                }
                PushResponseObject response = new PushResponseObject();
                // The answer is encrypted with the same key, so "open" comes back as "done:open".
                response.setData(crypt.aesEncrypt(key, ("done:" + command).getBytes(StandardCharsets.UTF_8)));
                return response;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            byte[] answer = sender.getDirectConnectionService().sendCommand(id(recipient), "open".getBytes(StandardCharsets.UTF_8), 10000);
            assertEquals("done:open", new String(answer, StandardCharsets.UTF_8));
            assertThrows(DirectConnectionException.class, () -> sender.getDirectConnectionService()
                    .sendCommand(id(recipient), "fail".getBytes(StandardCharsets.UTF_8), 10000));
        } finally {
            // Removing the listener in finally keeps a failed assertion from leaving it registered
            // on the recipient.
            listening.removeListener(PushRequestType.REMOTE_COMMAND);
        }
    }

    @Test
    void transferObjectIsHandedOverByItsKey() throws Exception {
        Shell shell = practice();
        // The app id set on the uploading shell is stored with the transfer, so another practice
        // reading by the returned key sees "app-1".
        shell.setAppId("app-1", "1.0", "test");
        String key = shell.getG3ConnectivityService().uploadTransferData(new G3ConnectivityTransfer(), null);
        assertEquals("app-1", practice().getG3ConnectivityService().getTransferData(key).getAppId());
        assertNull(shell.getG3ConnectivityService().getTransferData("00".repeat(32)));
    }

    static Shell patient() throws Exception {
        return loggedInPatient();
    }

    @Test
    void patientsMatchingRequestIsReadAndAnsweredByThePractice() throws Exception {
        Shell practice = practice();
        Shell patient = patient();
        MatchingRequest request = new MatchingRequest();
        // The request is addressed to the practice and carries the patient's own id and the number
        // "4711", which the practice later reads.
        request.setInstitutionId(id(practice));
        Patient data = new Patient();
        data.setCgmId(id(patient));
        data.setCgmNumber("4711");
        request.setPatient(data);
        assertNotNull(patient.getMatchingRequestService().createMatchingRequest(request).getId());

        MatchingRequestService practiceSide = practice.getMatchingRequestService();
        // Exactly one request is pending for this new practice.
        assertEquals(1, practiceSide.countPendingMatchingRequests(true));
        assertEquals("4711", practiceSide.findPendingMatchingRequests().iterator().next().getPatient().getCgmNumber());
        // Accepting is the practice's job; the patient is refused.
        assertThrows(NotAuthorizedException.class, () -> patient.getMatchingRequestService().acceptMatchingRequests(List.of(id(patient))));
        // Accepting by patient id empties the practice's pending list and makes the request appear
        // to the patient as ACCEPTED.
        practiceSide.acceptMatchingRequests(List.of(id(patient)));
        assertTrue(practiceSide.findPendingMatchingRequests().isEmpty());
        assertEquals("4711", patient.getMatchingRequestService()
                .findMatchingRequests(List.of(MatchingRequestState.ACCEPTED), null, null).iterator().next().getPatient().getCgmNumber());
        // Deleting by patient id removes the request for the patient too, as a search with all
        // filters null shows.
        practiceSide.deleteMatchingRequests(List.of(id(patient)));
        assertTrue(patient.getMatchingRequestService().findMatchingRequests(null, null, null).isEmpty());
    }

    /**
     * Sets the features booked for one service on a participant's account, replacing any earlier
     * set for that service; the write holds the features map's monitor.
     */
    static void book(String participantId, String service, String... features) {
        AccountServiceStandIn.Account account = SERVER.standIn(AccountServiceStandIn.class).account(participantId);
        synchronized (account.features) {
            account.features.put(service, new HashSet<>(List.of(features)));
        }
    }

    @Test
    void contractsAnswerPatientsAndInstitutionsFeatures() throws Exception {
        Shell practice = practice();
        String patientId = registerPatient(uniqueName("patient"), "secret-1");
        Person person = new Person();
        person.setGivenName("Erika");
        person.setFamilyName("Mustermann");
        person.setDateOfBirth(new LocalDate(1980, 5, 17));
        ContractService contracts = practice.getClientContractService();
        // The feature name includes the patient id, so no other patient's booking matches.
        book(patientId, "LIFEESERVICES", "VIDEO_" + patientId);
        // The practice finds the patient by person data only; a booked feature answers non-null
        // and an unbooked one null.
        assertNotNull(contracts.hasParticipantFeature(person, "VIDEO_" + patientId));
        assertNull(contracts.hasParticipantFeature(person, "OTHER"));
        // Without a date of birth the person is not matched, and the answer is null even for the
        // booked feature.
        person.setDateOfBirth(null);
        assertNull(contracts.hasParticipantFeature(person, "VIDEO_" + patientId));

        book(id(practice), "LIFEESERVICES", "APPOINTMENTS", "MESSAGES");
        // With true, APPOINTMENTS and MESSAGES, both booked, pass, while adding the unbooked
        // PRESCRIPTIONS fails.
        assertTrue(contracts.hasInstitutionFeaturesForServices("LIFEESERVICES", List.of("APPOINTMENTS", "MESSAGES"), true));
        assertFalse(contracts.hasInstitutionFeaturesForServices("LIFEESERVICES", List.of("APPOINTMENTS", "PRESCRIPTIONS"), true));
        // With false and a null service, a list that holds the booked APPOINTMENTS passes even
        // though PRESCRIPTIONS is not booked.
        assertTrue(contracts.hasInstitutionFeaturesForServices(null, List.of("APPOINTMENTS", "PRESCRIPTIONS"), false));
        // An empty feature list answers false.
        assertFalse(contracts.hasInstitutionFeaturesForServices("LIFEESERVICES", List.of(), false));
    }

    @Test
    void custodianClientKeepsAMappingForItsCustodian() throws Exception {
        Shell custodian = loggedInPatient();
        // The custodian registers a client account and opens a shell for it; the client then
        // writes a mapping that names the custodian.
        String clientId = custodian.getAccountService().registerCustodianClient(new Person(), new RegisterPatient());
        Shell client = custodian.instantiateCustodianClientShell(clientId, null);
        CustodianMapping mapping = new CustodianMapping();
        mapping.setType("Note");
        mapping.setCustodianId(id(custodian));
        mapping.setCustodianClientId(clientId);
        mapping.setCustodianKey(new byte[] {1, 2, 3});
        client.getCustodianMappingService().createCustodianMapping(mapping);
        // The custodian reads the mapping by client id and type and gets the key bytes back, and
        // its client list holds just this client.
        assertArrayEquals(new byte[] {1, 2, 3}, custodian.getCustodianMappingService().getCustodianMapping(clientId, "Note").getCustodianKey());
        assertEquals(List.of(clientId), List.copyOf(custodian.getCustodianMappingService().getCustodianClients()));
        // nobody else reads it
        assertThrows(ElementNotFoundException.class, () -> practice().getCustodianMappingService().getCustodianMapping(clientId, "Note"));
    }

    @Test
    void aidAgencyIsKeptUnderThePatientsPseudonymAndTellsThePracticeToPrint() throws Exception {
        Shell practice = practice();
        Shell patient = patient();
        AidAgencyService own = patient.getAidAgencyService();
        // One agency that requires printing and one that does not are picked from the catalogue;
        // orElseThrow fails the test if either kind is missing.
        AidAgency printing = own.getAidAgencies().stream().filter(AidAgency::isPrintRequired).findFirst().orElseThrow();
        AidAgency notPrinting = own.getAidAgencies().stream().filter(a -> !a.isPrintRequired()).findFirst().orElseThrow();
        // The patient saves its own agency with a null id and reads it back the same way.
        own.saveParticipantAidAgency(printing, null);
        assertEquals(printing.getCode(), own.findParticipantAidAgency(null).getCode());

        AidAgencyService practiceSide = practice.getAidAgencyService();
        // Until the patient stores its eINVOICE pseudonym for the practice under "AidAgency", the
        // practice gets null.
        assertNull(practiceSide.isPrintRequired(id(patient), id(practice)));
        patient.getParticipantSecretService().storeParticipantSecret("AidAgency", id(practice), patient.getPseudonym("eINVOICE"));
        // Once the pseudonym is stored, the practice sees the printing agency the patient saved.
        assertTrue(practiceSide.isPrintRequired(id(patient), id(practice)));
        // Passing the patient id lets the practice overwrite the patient's agency with the
        // non-printing one.
        practiceSide.saveParticipantAidAgency(notPrinting, id(patient));
        // Only the patient with a saved agency appears in the map; the second, new patient is left
        // out.
        assertEquals(Map.of(id(patient), false), practiceSide.getPrintOptionByPatientIds(List.of(id(patient), id(patient())), id(practice)));
        // The second id must be the practice; passing the patient there is refused.
        assertThrows(BadArgumentException.class, () -> practiceSide.isPrintRequired(id(patient), id(patient)));

        // The first delete answers true and the second false, since nothing is left.
        assertTrue(own.deleteParticipantAidAgency(null));
        assertNull(own.findParticipantAidAgency(null));
        assertFalse(own.deleteParticipantAidAgency(null));
    }

    @Test
    void practiceCountsPendingRequestsAndKeepsAServicePin() throws Exception {
        Shell practice = practice();
        PendingRequestCounts counts = practice.getInstitutionStatusService().countAllPendingRequests(true);
        // A new practice has no pending appointments, prescriptions, messages or questionnaires,
        // so the sum is 0.
        assertEquals(0, counts.getAppointments() + counts.getPrescriptions() + counts.getMessages() + counts.getQuestionnaires());

        String pin = practice.getSupportService().getServicePin().getPin();
        // Reading the pin twice gives the same value; rolling replaces it, and later reads return
        // the rolled pin, a six-digit string.
        assertEquals(pin, practice.getSupportService().getServicePin().getPin());
        String rolled = practice.getSupportService().rollServicePin().getPin();
        assertEquals(rolled, practice.getSupportService().getServicePin().getPin());
        assertTrue(rolled.matches("\\d{6}"));
    }

    @Test
    void onlinePaymentStaysUnpaidAndPatientsKeepPaymentMethods() throws Exception {
        Shell practice = practice();
        Shell patient = patient();
        // A physician with no payment connection reports not connected, and disconnect answers the
        // physician id it was given.
        assertFalse(practice.getStripeService().oauth("physician-1").isConnected());
        assertEquals("physician-1", practice.getStripeService().disconnect("physician-1"));
        AppointmentPaymentDetails details = new AppointmentPaymentDetails();
        details.setAppointmentId("appointment-1");
        details.setPhysicianId("physician-1");
        details.setPatientCgmId(id(patient));
        details.setAmount("20.00");
        details.setCurrency("EUR");
        // A requested appointment payment starts as "unpaid"; cancelling with a reason marks it
        // "cancelled".
        assertEquals("unpaid", practice.getStripeService().requestAppointmentOnlinePayment(details).getStatus());
        details.setCancellationReason("ill");
        assertEquals("cancelled", practice.getStripeService().cancelAppointmentOnlinePayment(details).getStatus());
        // Physician payment setup is for practices; a patient is refused.
        assertThrows(NotAuthorizedException.class, () -> patient.getStripeService().oauth("physician-1"));

        PaymentMethodSetup setup = new PaymentMethodSetup();
        setup.setRegion("DE");
        setup.setPaymentMethodId("pm-1");
        // Payment methods are kept per region: "pm-1" is listed for DE but not for AT.
        patient.getStripeService().setupPaymentMethod(setup);
        assertEquals(List.of("pm-1"), patient.getStripeService().getPaymentMethods("DE").stream().map(PaymentMethod::getId).toList());
        assertTrue(patient.getStripeService().getPaymentMethods("AT").isEmpty());
        patient.getStripeService().disablePaymentMethod(setup);
        // After disabling, even the null region lists nothing.
        assertTrue(patient.getStripeService().getPaymentMethods(null).isEmpty());
        // Listing payment methods is for patients; the practice is refused.
        assertThrows(NotAuthorizedException.class, () -> practice.getStripeService().getPaymentMethods(null));
    }

    @Test
    void institutionUpdatesItsOrganisationWithinTheChecks() throws Exception {
        Shell practice = practice();
        OrganizationService organizations = practice.getOrganizationService();
        GenericOrganization update = new GenericOrganization();
        update.setCgmUid(id(practice));
        update.setName("Praxis am Markt");
        // The practice renames its own organisation, and a patient's lookup sees the new name.
        organizations.update(update);
        assertEquals("Praxis am Markt", patient().getParticipantLookupService().getInstitution(id(practice)).getName());

        // Each later update breaks one rule: a changed type, a cgmNr identification and a missing
        // cgmUid are bad arguments, and another practice's cgmUid is not authorized; the reset
        // before each step keeps the earlier rule from causing the next failure.
        update.setType("Pharmacy");
        assertThrows(BadArgumentException.class, () -> organizations.update(update));
        update.setType(null);
        OrganizationIdentification number = new OrganizationIdentification();
        number.setType("cgmNr");
        number.setValue("1");
        update.setOrganizationIdentifications(List.of(number));
        assertThrows(BadArgumentException.class, () -> organizations.update(update));
        update.setOrganizationIdentifications(null);
        update.setCgmUid(null);
        assertThrows(BadArgumentException.class, () -> organizations.update(update));
        update.setCgmUid(id(practice()));
        assertThrows(NotAuthorizedException.class, () -> organizations.update(update));
    }

    @Test
    void patientSignsUpForANewsletterAndLeavesIt() throws Exception {
        NewsletterService newsletters = patient().getNewsletterService();
        // The first newsletter offered for PATIENT is taken; registering by its id stores a signed
        // registration with no unregistration date.
        Newsletter offered = newsletters.getAllNewslettersWithType("PATIENT", null).iterator().next();
        NewsletterRegistration registration = new NewsletterRegistration();
        registration.setMessagingTemplateId(offered.getId());
        newsletters.createNewsletterRegistration(registration);
        NewsletterRegistration kept = newsletters.findNewsletterRegistrationsForCurrentUser().iterator().next();
        assertNotNull(kept.getSignature());
        assertNull(kept.getUnregisteredOn());
        // Unregistering keeps the registration but sets its unregistration date.
        newsletters.unregister(kept);
        assertNotNull(newsletters.findNewsletterRegistrationsForCurrentUser().iterator().next().getUnregisteredOn());
        // A registration without a template id fails validation.
        assertThrows(ValidationException.class, () -> newsletters.createNewsletterRegistration(new NewsletterRegistration()));
    }

    @Test
    void usageStatisticsCountTheBookedFeaturesOnly() throws Exception {
        Shell practice = practice();
        book(id(practice), "LIFEESERVICES", "APPOINTMENTS");
        // Only APPOINTMENTS is booked, so appointments count 0 for a new practice while messages,
        // not booked, are null.
        InstitutionStatistics statistics = practice.getStatisticsService().getUsageStatistics(id(practice), null, null);
        assertEquals(0L, statistics.getAppointmentsStatistics());
        assertNull(statistics.getMessagesStatistics());

        // The statistics map is sent as is and shows up unchanged among the reports held by the
        // client statistics service on SERVER.
        practice.getClientStatisticsService().persistLifeClientStatistics(Map.of("starts", id(practice)));
        assertTrue(SERVER.standIn(LifeClientStatisticsServiceStandIn.class).reports().contains(Map.of("starts", id(practice))));
    }

    @Test
    void usageStatisticsCountTheMessagesAndPrescriptionRequestsOfTheTimeSpan() throws Exception {
        Shell practice = practice();
        book(id(practice), "LIFEESERVICES", "MESSAGES", "PRESCRIPTIONS");
        Shell patient = loggedInPatient();
        // One message and one prescription request are sent after booking MESSAGES and
        // PRESCRIPTIONS.
        patient.getDialogService().sendMessage(id(practice), "Frage", "Termin?", null, null);
        patient.getPrescriptionService().requestPrescriptions(id(practice), new ArrayList<>(List.of(
                PrescriptionJobsTest.request("111", PrescriptionDeliveryType.PICKUP))), null, "DE");
        // From an hour ago with no end both count 1, and up to an hour ago both count 0, so a null
        // bound leaves that side open.
        DateTime hourAgo = DateTime.now().minusHours(1);
        InstitutionStatistics since = practice.getStatisticsService().getUsageStatistics(id(practice), hourAgo, null);
        assertEquals(List.of(1L, 1L), List.of(since.getMessagesStatistics(), since.getPrescriptionsStatistics()));
        InstitutionStatistics before = practice.getStatisticsService().getUsageStatistics(id(practice), null, hourAgo);
        assertEquals(List.of(0L, 0L), List.of(before.getMessagesStatistics(), before.getPrescriptionsStatistics()));
    }
}
