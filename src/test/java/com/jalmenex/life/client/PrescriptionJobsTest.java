/*
 * Drives prescription requests and pharmacy orders through the client services of freshly
 * logged-in practice and patient shells on the shared SERVER. The helpers build PZN-coded
 * requests, pick the mails recorded by MailingServiceStandIn for one recipient, and index request
 * lists by id. Indexing matters because the tests look entries up by the ids returned at
 * submission, not by position. The tests cover a request going from patient to practice and back,
 * the refusal for a custodian client, and cancel versus delete. They also cover orderable drugs
 * synchronised by the practice and read by the patient, and pharmacy orders handled by their
 * owner.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.pharmacy.PharmacyOrder;
import com.jalmenex.life.client.data.prescription.OrderableDrug;
import com.jalmenex.life.client.data.prescription.PrescriptionDeliveryType;
import com.jalmenex.life.client.data.prescription.PrescriptionRequest;
import com.jalmenex.life.common.exceptions.BadStateException;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.mdm.core.Address;
import com.jalmenex.life.mdm.core.CodedEntry;
import com.jalmenex.life.messaging.dto.MailingObject;
import com.jalmenex.life.pharmacy.dto.PharmacyOrderStatus;
import com.jalmenex.life.prescription.dto.PrescriptionStatus;
import com.jalmenex.life.shared.cdm.Person;
import org.junit.jupiter.api.Test;
import standin.messaging.MailingServiceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Prescription requests, orderable drugs and pharmacy orders. */
class PrescriptionJobsTest extends StandInTest {

    /**
     * The participant id from the login state serves as the practice's institution id and as the
     * patient's cgm id in the checks below.
     */
    private static String id(Shell shell) {
        return shell.getLoginState().getParticipantId();
    }

    /**
     * Builds a code in the PZN catalogue whose description is derived from the code, so "111" gets
     * the description "Drug 111".
     */
    private static CodedEntry pzn(String code) {
        CodedEntry c = new CodedEntry();
        c.setCatalogName("PZN");
        c.setCode(code);
        c.setDescription("Drug " + code);
        return c;
    }

    /**
     * The patient note is "bitte " followed by the code, so the first test can see "bitte 222"
     * still stored after the practice rejects that request without sending a note.
     */
    static PrescriptionRequest request(String pzn, PrescriptionDeliveryType delivery) {
        PrescriptionRequest r = new PrescriptionRequest();
        r.setCode(pzn(pzn));
        r.setDeliveryType(delivery);
        r.setNotePatient("bitte " + pzn);
        // Only MAIL requests get a delivery address; PICKUP requests leave it unset.
        if (delivery == PrescriptionDeliveryType.MAIL) {
            Address a = new Address();
            a.setStreet("Hauptstr.");
            a.setHouseNumber("1");
            a.setZip("56068");
            a.setCity("Koblenz");
            r.setDeliveryAddress(a);
        }
        return r;
    }

    /**
     * The sent list collects mails from every test on the shared server, so filtering by the fresh
     * patient's cgm id keeps the count local to one test.
     */
    private static List<MailingObject> mailsTo(String cgmId) {
        return SERVER.standIn(MailingServiceStandIn.class).sent.stream()
                .filter(m -> cgmId.equals(m.getRecipientCgmId())).toList();
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key, so building this map also
     * checks that the returned ids are distinct.
     */
    private static Map<String, PrescriptionRequest> byId(Collection<PrescriptionRequest> requests) {
        return requests.stream().collect(Collectors.toMap(PrescriptionRequest::getId, Function.identity()));
    }

    @Test
    void patientRequestsPracticeProcessesAndPatientReadsAnswers() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        List<PrescriptionRequest> sent = patient.getPrescriptionService().requestPrescriptions(id(practice),
                new ArrayList<>(List.of(request("111", PrescriptionDeliveryType.MAIL),
                        request("222", PrescriptionDeliveryType.MAIL))), null, "DE");
        // Ids assigned on submission become the keys for matching the pending and the answered
        // requests later.
        assertNotNull(sent.get(0).getId());
        // Two requests yield one mail to the address in the patient's login claim; this match uses
        // the recipient address, unlike mailsTo, which matches the cgm id.
        assertEquals(1, SERVER.standIn(MailingServiceStandIn.class).sent.stream()
                .filter(m -> patient.getLoginState().getClaim().equals(m.getRecipient().getAddress())).count());

        PrescriptionService queue = practice.getPrescriptionService();
        assertEquals(2, queue.countPendingPrescriptions());
        // Pending entries are looked up by id because their order is not asserted.
        Map<String, PrescriptionRequest> pending = byId(queue.getPendingPrescriptions());
        PrescriptionRequest first = pending.get(sent.get(0).getId());
        assertEquals("111", first.getCode().getCode());
        assertEquals("Koblenz", first.getDeliveryAddress().getCity());
        // The pending request names the submitting patient by the same id the patient shell logs
        // in with.
        assertEquals(id(patient), first.getPatient().getCgmId());

        // The answers carry only id, status, physician note and delivery type. The later reads
        // show the stored code and patient note survive, so fields left unset here are not
        // cleared.
        PrescriptionRequest issue = new PrescriptionRequest();
        issue.setId(sent.get(0).getId());
        issue.setStatus(PrescriptionStatus.ISSUED);
        issue.setNotePhysician("liegt bereit");
        // Switching from MAIL to PICKUP checks that the practice can change the delivery type when
        // issuing.
        issue.setDeliveryType(PrescriptionDeliveryType.PICKUP);
        PrescriptionRequest reject = new PrescriptionRequest();
        reject.setId(sent.get(1).getId());
        reject.setStatus(PrescriptionStatus.REJECTED);
        queue.processPrescriptionRequests(List.of(issue, reject), false);
        // Both answers empty the queue, and the patient receives one mail for the two answers
        // together.
        assertEquals(0, queue.countPendingPrescriptions());
        assertEquals(1, mailsTo(id(patient)).size());

        // The patient reads the answers filtered to this practice's id.
        Map<String, PrescriptionRequest> answered = byId(patient.getPrescriptionService()
                .getMyPrescriptionRequests(List.of(id(practice)), null));
        assertEquals(PrescriptionStatus.ISSUED, answered.get(issue.getId()).getStatus());
        assertEquals("liegt bereit", answered.get(issue.getId()).getNotePhysician());
        assertEquals(PrescriptionDeliveryType.PICKUP, answered.get(issue.getId()).getDeliveryType());
        assertEquals(PrescriptionStatus.REJECTED, answered.get(reject.getId()).getStatus());
        assertEquals("bitte 222", answered.get(reject.getId()).getNotePatient());
    }

    @Test
    void onlyAUserNameAndPasswordLoginRequestsPrescriptions() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell custodian = loggedInPatient();
        // The client shell comes from registerCustodianClient on a custodian account rather than
        // from a user name and password login.
        Shell client = custodian.instantiateCustodianClientShell(
                custodian.getAccountService().registerCustodianClient(new Person(), new RegisterPatient()), null);
        // Only BadStateException passes here. The zero pending count below shows the refusal
        // happens before anything reaches the practice.
        assertThrows(BadStateException.class, () -> client.getPrescriptionService().requestPrescriptions(id(practice),
                new ArrayList<>(List.of(request("666", PrescriptionDeliveryType.PICKUP))), null, null));
        assertEquals(0, practice.getPrescriptionService().countPendingPrescriptions(), "nothing was submitted");
    }

    @Test
    void cancelKeepsTheStoredRequestAndDeleteRemovesIt() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        PrescriptionService service = patient.getPrescriptionService();
        String id = service.requestPrescriptions(id(practice),
                new ArrayList<>(List.of(request("333", PrescriptionDeliveryType.PICKUP))), null, null).get(0).getId();
        // Cancel takes the same request ids that submission returned.
        service.cancelPrescriptionRequests(List.of(id));

        // With null filters, the fresh patient's only request is returned, so it is still stored
        // after cancelling.
        PrescriptionRequest cancelled = service.getMyPrescriptionRequests(null, null).iterator().next();
        assertEquals(PrescriptionStatus.CANCELLED, cancelled.getStatus());
        assertEquals("333", cancelled.getCode().getCode());
        // A cancelled request no longer counts as pending for the practice.
        assertEquals(0, practice.getPrescriptionService().countPendingPrescriptions());
        // Filtering by an institution id the patient never wrote to yields nothing.
        assertTrue(service.getMyPrescriptionRequests(List.of("another-institution"), null).isEmpty());

        // A different patient cannot cancel this request; any RuntimeException subtype satisfies
        // the check.
        assertThrows(RuntimeException.class, () -> loggedInPatient().getPrescriptionService()
                .cancelPrescriptionRequests(List.of(id)));
        // Deleting, unlike cancelling, removes the request from the patient's own list.
        service.deleteAnsweredPrescriptionRequests(List.of(id));
        assertTrue(service.getMyPrescriptionRequests(null, null).isEmpty());
    }

    @Test
    void practiceSynchronisesOrderableDrugsPatientFindsThemOnce() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        List<OrderableDrug> drugs = new ArrayList<>();
        // "444" is listed twice to see how each side handles a duplicate code.
        for (String code : List.of("444", "555", "444")) {
            OrderableDrug d = new OrderableDrug();
            d.setCode(pzn(code));
            d.setProducer("Hersteller");
            d.setDosageForm("Tablette");
            drugs.add(d);
        }
        // The patient grants the practice pseudonym access before the practice synchronises drugs
        // for that patient.
        patient.getPatientService().createPseudonymAccess(id(practice));
        practice.getPrescriptionService().synchronizeOrderableDrugs(id(patient), drugs);
        // The practice side keeps all three entries, the duplicate included.
        assertEquals(3, practice.getPrescriptionService().findOrdableDrugsFromPatient(id(patient)).size());

        List<OrderableDrug> found = patient.getPrescriptionService().findOrderableDrugs(List.of(id(practice)), false);
        // Comparing lists also checks order: the patient sees each code once, "444" then "555".
        assertEquals(List.of("444", "555"), found.stream().map(d -> d.getCode().getCode()).toList());
        assertEquals("Tablette", found.get(0).getDosageForm());
        // A patient who granted no access and queries with a null filter finds no drugs.
        assertTrue(loggedInPatient().getPrescriptionService().findOrderableDrugs(null, false).isEmpty());
    }

    @Test
    void pharmacyOrderIsStoredReadUpdatedAndDeletedByItsOwner() throws Exception {
        Shell patient = loggedInPatient();
        PharmacyOrderService orders = patient.getPharmacyOrderService();
        PharmacyOrder order = new PharmacyOrder();
        // Arrays.asList is used because List.of rejects null elements; the null entry is dropped
        // when the order is stored.
        order.setMedicationMdoIds(new ArrayList<>(Arrays.asList("m1", null, "m2")));
        PharmacyOrder stored = orders.createPharmacyOrder(order);
        assertEquals(List.of("m1", "m2"), stored.getMedicationMdoIds());
        // Prescription ids that were never set come back as an empty list, not null.
        assertEquals(List.of(), stored.getPrescriptionMdoIds());

        PharmacyOrder read = orders.findPharmacyOrders(id(patient)).iterator().next();
        assertEquals(stored.getId(), read.getId());
        assertEquals(List.of("m1", "m2"), read.getMedicationMdoIds());
        // updateOrderStatus reports the outcome as a boolean: true for a stored order, and false
        // rather than an exception for an unknown id.
        assertTrue(orders.updateOrderStatus(stored.getId(), PharmacyOrderStatus.DELIVERED, "abgeholt"));
        assertFalse(orders.updateOrderStatus("unknown", PharmacyOrderStatus.DELIVERED, null));
        // Another patient reading this patient's orders fails.
        assertThrows(RuntimeException.class, () -> loggedInPatient().getPharmacyOrderService().findPharmacyOrders(id(patient)));

        // After deletion, the owner's list of orders is empty.
        orders.deletePharmacyOrder(stored.getId());
        assertTrue(orders.findPharmacyOrders(id(patient)).isEmpty());
    }
}
