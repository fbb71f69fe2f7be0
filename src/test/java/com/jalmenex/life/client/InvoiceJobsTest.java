/*
 * Tests InvoiceService across practice, patient, insurance, clearing-house and custodian sessions.
 * The areas covered are uploading, reading and changing invoices, the read, insert and
 * future-access rights that decide who may open them, submissions to an insurance, payment
 * reminders, enrolment and identification, insured-person and health data, accounting statements,
 * receipts and key renewal. The static helpers create an insurance session, build a one-file
 * invoice around CONTENT and let a practice upload it for a patient. Most checks read the result
 * back through a different participant's service; a few inspect the backend state through
 * SERVER.standIn. Each test sets up new participants, so asserted sizes cover only that test's
 * records.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.clearinghouse.dto.ClearingHouse;
import com.jalmenex.life.client.data.invoice.AccountingStatement;
import com.jalmenex.life.client.data.invoice.IdentHashPublicKeyData;
import com.jalmenex.life.client.data.invoice.InsuredHealthData;
import com.jalmenex.life.client.data.invoice.InsuredPerson;
import com.jalmenex.life.client.data.invoice.InvoiceReceipt;
import com.jalmenex.life.client.data.invoice.MarkerInfo;
import com.jalmenex.life.client.data.invoice.Policy;
import com.jalmenex.life.client.data.invoice.PremiumRefund;
import com.jalmenex.life.client.data.invoice.Retention;
import com.jalmenex.life.client.data.invoice.Tariff;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.invoice.dto.IdentHashChangeType;
import com.jalmenex.life.invoice.dto.IdentificationDataStatus;
import com.jalmenex.life.invoice.dto.PaymentReminderConfiguration;
import com.jalmenex.life.invoice.dto.Right;
import com.jalmenex.life.messaging.dto.NotificationChannel;
import com.jalmenex.life.shared.cdm.OrganizationIdentification;
import com.jalmenex.life.shared.cdm.Address;
import com.jalmenex.life.shared.cdm.Person;
import org.joda.time.LocalDate;
import standin.invoice.PaymentReminderConfigurationServiceStandIn;
import standin.messaging.NotificationServiceStandIn;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import com.jalmenex.life.client.data.AttachmentFile;
import com.jalmenex.life.client.data.invoice.Invoice;
import com.jalmenex.life.client.data.invoice.InvoiceDocument;
import com.jalmenex.life.client.data.invoice.PrivateInvoiceData;
import com.jalmenex.life.client.data.invoice.Submission;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.insurance.dto.Insurance;
import com.jalmenex.life.invoice.dto.AccessControlType;
import com.jalmenex.life.invoice.dto.InvoiceFilter;
import com.jalmenex.life.invoice.dto.InvoiceStatus;
import com.jalmenex.life.invoice.dto.SubmissionFilter;
import com.jalmenex.life.security.dto.RegisterInstitution;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import standin.invoice.InvoiceServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Invoices between a practice (creator), a patient (owner) and an insurance, through the stand-in. */
class InvoiceJobsTest extends StandInTest {

    /**
     * The content is 76 bytes, so every range read below (up to offset 50) lies within it.
     */
    static final byte[] CONTENT = "invoice PDF content, long enough to span several AES blocks of sixteen bytes"
            .getBytes(StandardCharsets.UTF_8);

    static Shell insurance() throws Exception {
        Insurance insurance = new Insurance();
        insurance.setName(uniqueName("insurance"));
        // Registers through a fresh shell and logs in as that institution, the same way practices
        // are created.
        return RegistrationJobsTest.institutionLogin(
                newShell().getRegistrationService().registerInsurance(insurance, new RegisterInstitution()));
    }

    static String id(Shell shell) {
        return shell.getLoginState().getParticipantId();
    }

    static InvoiceService invoices(Shell shell) {
        return shell.getInvoiceService();
    }

    /** A new invoice for that owner with one document of one file. */
    static Invoice invoice(String ownerId, String number) {
        AttachmentFile file = new AttachmentFile();
        file.setName("invoice.pdf");
        file.setMimetype("application/pdf");
        // Each file gets its own copy, so the shared CONTENT array, used in later
        // assertArrayEquals checks, is never the array handed to an upload.
        file.setContent(CONTENT.clone());
        InvoiceDocument document = new InvoiceDocument();
        document.setInvoiceFiles(List.of(file));
        Invoice invoice = new Invoice();
        invoice.setOwnerId(ownerId);
        // Every invoice starts with status "NEW" and the default year. The filter tests tell
        // invoice b apart from these by changing its year.
        invoice.setStatus("NEW");
        invoice.setYearOfInvoice("2026");
        invoice.setInvoiceNumber(number);
        invoice.setInvoiceDocument(document);
        return invoice;
    }

    /** The practice uploads an invoice for the patient. */
    static Invoice upload(Shell practice, Shell patient, String number) {
        // All optional upload arguments are null. The returned invoice carries the id the backend
        // assigned.
        return invoices(practice).uploadInvoice(invoice(id(patient), number), null, null, null, null);
    }

    @Test
    void practiceUploadsAndPatientReadsWithAttachment() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        Invoice uploaded = upload(practice, patient, "R-1");
        assertNotNull(uploaded.getId());

        Invoice read = invoices(patient).getInvoiceById(uploaded.getId());
        assertEquals("R-1", read.getInvoiceNumber());
        assertEquals(id(practice), read.getCreatorId());
        InvoiceDocument doc = read.getInvoiceDocument();
        String fileId = doc.getInvoiceFiles().get(0).getInternalId();
        // getInvoiceAttachmentContent is called on InvoiceServiceImpl, so the patient's service is
        // cast; this assumes the shell hands out that class.
        InvoiceServiceImpl service = (InvoiceServiceImpl) invoices(patient);
        assertArrayEquals(CONTENT, service.getInvoiceAttachmentContent(read.getId(), doc.getDocumentId(), fileId));
        // Offsets 20 to 50 return 30 bytes, the same slice Arrays.copyOfRange takes. The total
        // length is passed along with the range.
        assertArrayEquals(Arrays.copyOfRange(CONTENT, 20, 50), invoices(patient).getPartialInvoiceAttachmentContent(
                read.getId(), doc.getDocumentId(), fileId, 20, 50, CONTENT.length));
    }

    @Test
    void uploadSeveralAndReadThemAllWays() throws Exception {
        Shell patient = loggedInPatient();
        Invoice a = invoice(id(patient), "A");
        Invoice b = invoice(id(patient), "B");
        b.setYearOfInvoice("2025");
        String external = uniqueName("EXT");
        a.setExternalId(external);
        // a.getId() and b.getId() are read from the passed objects afterwards, so the test relies
        // on uploadInvoices filling in their ids.
        invoices(patient).uploadInvoices(List.of(a, b), null, null);

        assertEquals(2, invoices(patient).getInvoices(id(patient), null, null, null).size());
        // Only b has the other year, so the year filter returns it alone.
        assertEquals("B", invoices(patient).getInvoices(id(patient), "2025", null, null).get(0).getInvoiceNumber());
        assertEquals(2, invoices(patient).findInvoicesByIds(List.of(a.getId(), b.getId())).size());
        InvoiceFilter filter = new InvoiceFilter();
        filter.setOwnerIds(List.of(id(patient)));
        filter.setYearOfInvoice("2026");
        // The filter by owner and the default year returns a, not b.
        assertEquals("A", invoices(patient).findInvoicesByFilter(filter, null).get(0).getInvoiceNumber());
        assertEquals(2, invoices(patient).getInvoices(List.of(id(patient)), null, false, null).size());
        assertEquals(a.getId(), invoices(patient).findInvoiceByExternalId(external).getId());
        // An unknown external id yields null rather than an exception.
        assertNull(invoices(patient).findInvoiceByExternalId(uniqueName("EXT")));
    }

    @Test
    void creatorCancelsByExternalIdAndTheOwnerSeesItCancelled() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        Invoice invoice = invoice(id(patient), "C-1");
        String external = uniqueName("EXT");
        invoice.setExternalId(external);
        invoices(practice).uploadInvoice(invoice, null, null, null, null);
        // Before cancelling, the cancelled flag is null, not false.
        assertNull(invoices(patient).findInvoiceByExternalId(external).getCancelled());

        // The creator cancels by external id alone, without knowing the invoice's internal id.
        invoices(practice).cancelInvoiceByExternalIds(List.of(external));
        assertTrue(invoices(patient).getInvoiceById(invoice.getId()).getCancelled());
    }

    @Test
    void modifyInvoicesEachWriteKeepingTheFieldsItDoesNotSend() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        Invoice uploaded = upload(practice, patient, "M-1");

        Invoice change = new Invoice();
        change.setId(uploaded.getId());
        change.setInvoiceNumber("M-2");
        // The field list limits the write to invoiceNumber; the other stored fields must survive,
        // as the checks below confirm.
        invoices(practice).updateInvoice(change, List.of("invoiceNumber"));
        DateTime due = DateTime.now().minusDays(1);
        // The times are compared as milliseconds because Joda DateTime.equals also compares the
        // time zone, which may differ after the round trip.
        assertEquals(due.getMillis(), invoices(practice).updateInvoiceDueOn(uploaded.getId(), due).getDueOn().getMillis());
        // This call sets status and aid-agency status both to TEMP. The next line puts the status
        // back to NEW, which is why the read below shows status NEW but aid-agency status TEMP.
        invoices(practice).updateInvoiceStatus(uploaded.getId(), InvoiceStatus.TEMP, InvoiceStatus.TEMP);
        // setInvoicesStatus returns the ids it changed.
        assertEquals(List.of(uploaded.getId()), invoices(practice).setInvoicesStatus(List.of(uploaded.getId()), "NEW"));

        PrivateInvoiceData paid = new PrivateInvoiceData();
        paid.setPaid(true);
        // These four writes are the owner's own settings: private data, direct payment, archived
        // and viewed. Each must leave the creator's fields and the others' results intact.
        invoices(patient).setPrivateInvoiceData(Map.of(uploaded.getId(), paid));
        invoices(patient).setDirectPaymentRequested(Map.of(uploaded.getId(), true));
        invoices(patient).setInvoiceArchived(List.of(uploaded.getId()), true);
        invoices(patient).denoteViewedInvoice(uploaded.getId());

        Invoice read = invoices(patient).getInvoiceById(uploaded.getId());
        assertEquals("M-2", read.getInvoiceNumber());
        assertEquals("NEW", read.getStatus());
        assertEquals("TEMP", read.getAidAgencyStatus());
        assertTrue(read.getDirectPaymentRequested());
        assertTrue(read.getPrivateData().getPaid());
        assertTrue(read.getArchived());
        assertTrue(read.getViewed());
        // The document still has its single file after all the partial writes.
        assertEquals(1, read.getInvoiceDocument().getInvoiceFiles().size());

        read.setStatus("TEMP");
        read.setAidAgencyStatus("SENT");
        // updateInvoiceAttributes takes status and aid-agency status from the full invoice, while
        // the private paid flag set earlier stays.
        invoices(patient).updateInvoiceAttributes(read);
        Invoice after = invoices(patient).getInvoiceById(uploaded.getId());
        assertEquals("TEMP", after.getStatus());
        assertEquals("SENT", after.getAidAgencyStatus());
        assertTrue(after.getPrivateData().getPaid());
    }

    @Test
    void deleteInvoices() throws Exception {
        Shell patient = loggedInPatient();
        Invoice uploaded = invoices(patient).uploadInvoice(invoice(id(patient), "D-1"), null, null, null, null);
        // deleteInvoices takes invoice objects, so the invoice is read back first.
        invoices(patient).deleteInvoices(List.of(invoices(patient).getInvoiceById(uploaded.getId())));
        assertTrue(invoices(patient).getInvoices(id(patient), null, null, null).isEmpty());
    }

    /**
     * A second patient may read only while it holds a right. The right is granted directly,
     * removed, and then restored from a hand-built Right.
     */
    @Test
    void recipientReadsOnlyWithARightAndNotAfterItsRemoval() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        Shell other = loggedInPatient();
        Invoice uploaded = upload(practice, patient, "R-9");
        assertThrows(NotAuthorizedException.class, () -> invoices(other).getInvoiceById(uploaded.getId()));

        Invoice own = invoices(patient).getInvoiceById(uploaded.getId());
        // The right starts a minute in the past so that it is already in force when checked.
        invoices(patient).addRight(id(other), own, DateTime.now().minusMinutes(1), null);
        assertTrue(invoices(patient).hasRight(id(other), own.getId()));
        // The check returns, per invoice id, whether the recipient holds a right to it.
        assertEquals(Map.of(own.getId(), true), invoices(patient).checkInvoiceRightsForRecipient(id(other), List.of(own.getId())));
        assertEquals(1, invoices(patient).getGrantedRights().size());
        assertEquals("R-9", invoices(other).getInvoiceById(own.getId()).getInvoiceNumber());

        invoices(patient).removeRight(id(other), own.getId());
        assertFalse(invoices(patient).hasRight(id(other), own.getId()));
        assertThrows(NotAuthorizedException.class, () -> invoices(other).getInvoiceById(uploaded.getId()));

        // The restored right names owner, issuer and recipient explicitly, with a start already
        // past.
        Right lost = new Right();
        lost.setInvoiceId(own.getId());
        lost.setOwnerId(id(patient));
        lost.setIssuerId(id(patient));
        lost.setRecipientId(id(other));
        lost.setValidFrom(DateTime.now().minusMinutes(1));
        invoices(patient).restoreRecipientRights(List.of(lost));
        assertEquals("R-9", invoices(other).getInvoiceById(own.getId()).getInvoiceNumber());
    }

    /**
     * The patient submits one invoice to an insurance, which then reads it, its attachment and the
     * submission. The last part checks ownership transfer after submission.
     */
    @Test
    void patientSubmitsToInsuranceWhichReadsAndMarksIt() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        Shell insurer = insurance();
        Invoice own = invoices(patient).getInvoiceById(upload(practice, patient, "S-1").getId());
        // createSubmission returns the id the insurance uses to fetch the submission.
        String submissionId = invoices(patient).createSubmission(List.of(own), id(insurer), "please refund");

        assertEquals("please refund", invoices(patient).getSubmissions(null).iterator().next().getComment());
        assertEquals(1, invoices(patient).getSubmissionsList(null).size());
        Submission received = invoices(insurer).findSubmissionsByIds(List.of(submissionId)).iterator().next();
        assertEquals("please refund", received.getComment());
        Invoice sent = received.getInvoices().iterator().next();
        assertEquals("S-1", sent.getInvoiceNumber());
        SubmissionFilter filter = new SubmissionFilter();
        // A start one hour back includes the submission just created.
        filter.setStartDate(DateTime.now().minusHours(1));
        assertEquals(1, invoices(insurer).getSubmissionsByFilter(filter).size());
        InvoiceDocument doc = sent.getInvoiceDocument();
        // The insurance can read the full attachment bytes of the invoice it received.
        assertArrayEquals(CONTENT, ((InvoiceServiceImpl) invoices(insurer)).getInvoiceAttachmentContent(sent.getId(),
                doc.getDocumentId(), doc.getInvoiceFiles().get(0).getInternalId()));

        invoices(insurer).setSubmissionStatus(submissionId, "RECEIVED");
        invoices(insurer).denoteViewedSubmissions(List.of(submissionId));
        InvoiceServiceStandIn backend = SERVER.standIn(InvoiceServiceStandIn.class);
        // Status and viewed mark are checked on the backend's record, not through the service.
        assertEquals("RECEIVED", backend.submissionStatus(submissionId));
        assertNotNull(backend.submissionViewed(submissionId));

        // a new owner takes the invoice over; the insurance it was submitted to keeps its access, the old owner loses it
        Shell heir = loggedInPatient();
        invoices(patient).changeInvoiceOwner(sent.getId(), id(heir));
        assertEquals("S-1", invoices(heir).getInvoiceById(sent.getId()).getInvoiceNumber());
        assertEquals("S-1", invoices(insurer).getInvoiceById(sent.getId()).getInvoiceNumber());
        assertThrows(NotAuthorizedException.class, () -> invoices(patient).getInvoiceById(sent.getId()));
    }

    @Test
    void ownerHandsInvoiceToNewOwner() throws Exception {
        Shell patient = loggedInPatient();
        Shell heir = loggedInPatient();
        Invoice uploaded = invoices(patient).uploadInvoice(invoice(id(patient), "O-1"), null, null, null, null);
        invoices(patient).changeInvoiceOwner(uploaded.getId(), id(heir));
        Invoice read = invoices(heir).getInvoiceById(uploaded.getId());
        assertEquals("O-1", read.getInvoiceNumber());
        assertEquals(id(heir), read.getOwnerId());
    }

    /**
     * Covers insert rights from granting to revoking, then a future-access right that shares a
     * later upload with the insurance.
     */
    @Test
    void insertAndFutureAccessRights() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        Shell insurer = insurance();
        invoices(patient).addInsertRight(id(insurer), DateTime.now().minusMinutes(1), null);
        assertTrue(invoices(insurer).hasInsertRight(id(patient)));
        assertEquals(1, invoices(insurer).getInsertRights(id(insurer)).size());
        // The map goes from each owner to the set of institutions holding an insert right for that
        // owner.
        assertEquals(Map.of(id(patient), Set.of(id(insurer))),
                invoices(insurer).getInsertRightsMapByOwners(List.of(id(patient))));
        // One consent PDF link is returned for the one institution asked about.
        assertEquals(1, invoices(patient).getConsentPDFLinksForInstitutions(List.of(id(insurer))).size());

        // The rights to revoke are fetched from the insurance's side and passed to the patient's
        // service.
        invoices(patient).revokeAccessControlRights(invoices(insurer).getInsertRights(id(insurer)));
        assertFalse(invoices(insurer).hasInsertRight(id(patient)));

        // a standing future-access right: new invoices of the patient are shared with the insurance on upload
        invoices(patient).addAccessControlRight(AccessControlType.FUTURE_ACCESS, id(patient), id(insurer),
                DateTime.now().minusMinutes(1), null, null);
        Invoice uploaded = upload(practice, patient, "F-1");
        assertEquals("F-1", invoices(insurer).getInvoiceById(uploaded.getId()).getInvoiceNumber());
    }

    @Test
    void grantedRightsOfARecipientAreRemoved() throws Exception {
        Shell patient = loggedInPatient();
        Shell insurer = insurance();
        Invoice own = invoices(patient).uploadInvoice(invoice(id(patient), "G-1"), null, null, null, null);
        invoices(patient).addRight(id(insurer), own, DateTime.now().minusMinutes(1), null);
        invoices(patient).addInsertRight(id(insurer), DateTime.now().minusMinutes(1), null);

        // Removing by recipient drops both the per-invoice right and the insert right granted to
        // that institution.
        invoices(patient).removeGrantedRightsByRecipient(id(insurer));
        assertFalse(invoices(insurer).hasInsertRight(id(patient)));
        assertFalse(invoices(patient).hasRight(id(insurer), own.getId()));
    }

    /**
     * A reminder configuration for the patient (3 days, by email) is installed on the backend. An
     * invoice due in 14 days then schedules reminders, which follow a due-date change and
     * disappear on delete.
     */
    @Test
    void uploadWithPaymentRemindersAndDeleteThem() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        PaymentReminderConfiguration days = new PaymentReminderConfiguration();
        days.setOwnerId(id(patient));
        days.setUnit(TimeUnit.DAYS);
        days.setValue(3);
        days.setChannel(NotificationChannel.EMAIL);
        SERVER.standIn(PaymentReminderConfigurationServiceStandIn.class).configure(id(patient), List.of(days));
        Invoice invoice = invoice(id(patient), "P-1");
        invoice.setDueOn(DateTime.now().plusDays(14));

        Invoice uploaded = invoices(practice).uploadInvoices(List.of(invoice), null, null).iterator().next();
        Invoice read = invoices(patient).getInvoiceById(uploaded.getId());
        // The test fixes the count at two notification ids for this single configuration.
        assertEquals(2, read.getNotificationIds().size());
        Map<String, ?> scheduled = SERVER.standIn(NotificationServiceStandIn.class).notifications;
        // Each id on the invoice must be among the notifications the backend has scheduled.
        assertTrue(scheduled.keySet().containsAll(read.getNotificationIds()));

        Invoice later = new Invoice();
        later.setId(uploaded.getId());
        later.setDueOn(DateTime.now().plusDays(21));
        invoices(practice).updateInvoice(later, List.of("dueOn"));
        read = invoices(patient).getInvoiceById(uploaded.getId());
        assertEquals(2, read.getNotificationIds().size(), "the owner's reminders follow the new due date");

        invoices(patient).deleteInvoices(List.of(read));
        // After the delete, none of the invoice's ids is still scheduled.
        assertFalse(scheduled.keySet().stream().anyMatch(read.getNotificationIds()::contains));
    }

    /**
     * The clearing house is registered with an organization identification of type "DTL". The test
     * follows the patient's participant secret and the clearing house's ident-hash key list as an
     * insert right is granted and then denied.
     */
    @Test
    void dalimedKeysFollowInsertRightsAndReachTheClearingHouse() throws Exception {
        ClearingHouse house = new ClearingHouse();
        house.setName(uniqueName("clearinghouse"));
        OrganizationIdentification dtl = new OrganizationIdentification();
        dtl.setType("DTL");
        dtl.setValue("DALiMED");
        house.setOrganizationIdentifications(List.of(dtl));
        Shell dalimed = RegistrationJobsTest.institutionLogin(
                newShell().getRegistrationService().registerClearingHouse(house, new RegisterInstitution()));
        Shell patient = loggedInPatient();
        DateTime start = DateTime.now().minusMinutes(1);

        invoices(patient).addAccessControlRight(AccessControlType.INSERT, id(patient), id(dalimed), start, null, null);
        // Granting INSERT creates exactly one participant secret under this name for the patient.
        assertEquals(1, patient.getParticipantSecretService().getParticipantSecrets("DalimedPrivateKeyForUser").size());
        MarkerInfo marker = new MarkerInfo();
        marker.setSecretKeysMarker(0);
        // With the secret-keys marker at 0, the list from the start time contains a GRANTED entry
        // with a public key.
        IdentHashPublicKeyData granted = invoices(dalimed).getIdentHashPublicKeyList(start, marker, "1");
        assertTrue(granted.getIdentHashPublicKeyList().stream().anyMatch(k -> k.getPublicKey() != null
                && k.getIdentHashChangeType() == IdentHashChangeType.GRANTED));

        invoices(patient).addAccessControlRight(AccessControlType.DENY_INSERT, id(patient), id(dalimed), start, null, null);
        // DENY_INSERT removes that secret again.
        assertTrue(patient.getParticipantSecretService().getParticipantSecrets("DalimedPrivateKeyForUser").isEmpty());
        MarkerInfo denied = new MarkerInfo();
        denied.setIndentHashMarker("0");
        // Read with a fresh ident-hash marker, the key list is still not empty after the deny.
        assertFalse(invoices(dalimed).getIdentHashPublicKeyList(start, denied, "1").getIdentHashPublicKeyList().isEmpty());
    }

    /**
     * Walks a patient through enrolment at an insurance: checks, activation letter, enrolment by
     * code, identification by the insurance, the feature after a new login, then deregistration
     * and re-registration. A second patient is enrolled by the insurance itself.
     */
    @Test
    void enrolmentAndIdentificationAtAnInsurance() throws Exception {
        Shell insurer = insurance();
        String username = uniqueName("patient");
        registerPatient(username, "secret-1");
        Shell patient = newShell();
        patient.getLoginService().login(username, "secret-1");
        LocalDate born = new LocalDate(1980, 5, 17);
        InvoiceService service = invoices(patient);
        assertEquals(insurer.getLoginState().getParticipantName(),
                patient.getInsuranceService().findByCgmUid(id(insurer)).getName());
        assertTrue(service.checkEnrollmentForInvoiceManagementAllowed("P-1", "Erika", "Mustermann", born, id(insurer)));
        // The same number and birth date with a different given name fail the check.
        assertFalse(service.checkEnrollmentForInvoiceManagementAllowed("P-1", "Max", "Mustermann", born, id(insurer)));
        assertTrue(service.requestActivationCodeLetter("P-1", "Erika", "Mustermann", born, id(insurer)));

        service.enrollParticpantForInvoiceManagement("P-1", new EnrollPatient(), "code", false, id(insurer));
        assertEquals(IdentificationDataStatus.PRESENT,
                service.checkIdentificationDataPresent("P-1", "Erika", "Mustermann", born, id(insurer)));
        // The insurance identifies the enrolled patient from the same data plus the code and gets
        // back the patient's participant id.
        assertEquals(id(patient), invoices(insurer).identifyByInstitution("P-1", "Erika", "Mustermann", born, "code",
                id(insurer)).getCgmUid());
        assertTrue(service.checkUpgradeAllowed(id(patient), id(insurer)));
        // A new shell logs in again to read the feature list.
        Shell again = newShell();
        again.getLoginService().login(username, "secret-1");
        assertTrue(again.getLoginState().hasFeature("INVOICE_MANAGEMENT"));

        Person holder = new Person();
        holder.setGivenName("Erika");
        holder.setFamilyName("Mustermann");
        holder.setDateOfBirth(born);
        holder.setAddress(new Address());
        // The holder has an empty address and no second argument, and still gets an ident hash.
        assertFalse(service.getPersonIdentHash(holder, null).isEmpty());
        service.updateInsuredPersonAndHealthData(id(insurer));
        assertTrue(service.deregisterInsuredPerson(id(insurer)));
        // After deregistration the upgrade check turns false.
        assertFalse(service.checkUpgradeAllowed(id(patient), id(insurer)));
        assertTrue(service.registerUserForInsurance("P-2", born, id(insurer)));
        Shell member = loggedInPatient();
        // The insurance enrols another patient directly, which makes the upgrade allowed for that
        // patient.
        invoices(insurer).enrollInsuredPersonForInvoiceManagement("P-3", "1", id(member), id(insurer));
        assertTrue(invoices(member).checkUpgradeAllowed(id(member), id(insurer)));
    }

    @Test
    void insuredPersonRecordsReadOnlyByOwnerAndAuthorisedPerson() throws Exception {
        Shell insurer = insurance();
        Shell holder = loggedInPatient();
        Shell member = loggedInPatient();
        for (String name : List.of("Moritz", "Max")) { // the second send is a fresh record under a fresh key
            InsuredPerson person = new InsuredPerson();
            person.setOwnerId(id(holder));
            person.setInsuredPersonId(id(member));
            Person data = new Person();
            data.setGivenName(name);
            person.setPersonalData(data);
            invoices(insurer).sendInsuredPersonData(List.of(person));
        }

        // iterator().next() takes the first record, which the next check expects to be the later
        // one sent.
        InsuredPerson record = invoices(holder).getInsuredPersons(id(insurer), id(member)).iterator().next();
        assertEquals("Max", record.getPersonalData().getGivenName());
        // The insured person sees nothing until the holder authorizes the record.
        assertTrue(invoices(member).getInsuredPersonData(id(insurer)).isEmpty());
        invoices(holder).authorizeInsuredPerson(record);
        assertEquals("Max", invoices(member).getInsuredPersonData(id(insurer)).iterator().next()
                .getPersonalData().getGivenName());

        // Discarding by insured-person id removes the holder's record.
        invoices(holder).discardInsuredPerson(id(member));
        assertTrue(invoices(holder).getInsuredPersons(id(insurer), id(member)).isEmpty());
    }

    /**
     * Builds health data where the owner is also the insured person. It holds one policy with one
     * tariff, one retention valid for a year from the start of the year, and one premium refund,
     * with the amounts as given.
     */
    static InsuredHealthData healthData(String ownerId, String insurerId, int retention, int refund) {
        DateTime january = new DateTime(2026, 1, 1, 0, 0);
        Policy policy = new Policy();
        policy.setOwnerId(ownerId);
        policy.setValidFrom(january);
        policy.setInsuredPersonId(ownerId);
        Tariff tariff = new Tariff();
        tariff.setName("Comfort");
        policy.setTariffs(List.of(tariff));
        Retention r = new Retention();
        r.setOwnerId(ownerId);
        r.setValidFrom(january);
        r.setInsuredPersonId(ownerId);
        r.setValidUntil(january.plusYears(1));
        r.setAmount(BigDecimal.valueOf(retention));
        PremiumRefund p = new PremiumRefund();
        p.setOwnerId(ownerId);
        p.setYear(2025);
        p.setInsuredPersonId(ownerId);
        p.setAmount(BigDecimal.valueOf(refund));
        InsuredHealthData d = new InsuredHealthData();
        d.setOwnerId(ownerId);
        d.setCreatorId(insurerId);
        d.setInsuredPersonId(ownerId);
        d.setPolicy(policy);
        d.setRetentions(List.of(r));
        d.setPremiumRefunds(List.of(p));
        return d;
    }

    @Test
    void insuranceSendsHealthDataAndUpdatesItInPlace() throws Exception {
        Shell insurer = insurance();
        Shell patient = loggedInPatient();
        invoices(insurer).sendInsuredHealthData(healthData(id(patient), id(insurer), 500, 120));
        InsuredHealthData current = invoices(patient).getCurrentHealthData(id(insurer), null);
        assertEquals("Comfort", current.getPolicy().getTariffs().iterator().next().getName());
        assertEquals(500, current.getRetentions().get(0).getAmount().intValue());
        assertEquals(120, current.getPremiumRefunds().get(0).getAmount().intValue());

        // The second send replaces the data: one retention with the new amount is left, not two.
        invoices(insurer).sendAllInsuredHealthData(List.of(healthData(id(patient), id(insurer), 600, 130)));
        Collection<Retention> retentions = invoices(patient).getRetentions(id(insurer), null, null, null);
        assertEquals(1, retentions.size());
        assertEquals(600, retentions.iterator().next().getAmount().intValue());
        assertEquals(130, invoices(patient).getCurrentPremiumRefund(id(insurer), null).getAmount().intValue());
        assertEquals(1, invoices(patient).getPremiumRefunds(id(insurer), null, null, null).size());
        assertEquals(600, invoices(patient).getCurrentRetention(id(insurer), null).getAmount().intValue());
        assertEquals("Comfort", invoices(patient).getCurrentPolicy(id(insurer), null).getTariffs().iterator().next().getName());
        assertEquals(1, invoices(patient).getPolicies(id(insurer), null, null, null).size());
    }

    /**
     * A patient the insurance never sent data for gets null from each current lookup, not an
     * exception.
     */
    @Test
    void currentHealthDataOfAPatientWithNoneIsNull() throws Exception {
        Shell insurer = insurance();
        Shell patient = loggedInPatient();
        assertNull(invoices(patient).getCurrentRetention(id(insurer), null));
        assertNull(invoices(patient).getCurrentPremiumRefund(id(insurer), null));
        assertNull(invoices(patient).getCurrentPolicy(id(insurer), null));
    }

    @Test
    void accountingStatementsFromTheInsurance() throws Exception {
        Shell insurer = insurance();
        Shell patient = loggedInPatient();
        AccountingStatement statement = new AccountingStatement();
        statement.setOwnerId(id(patient));
        // The statement reuses an invoice's document, so its file carries CONTENT.
        statement.setAccountingStatement(invoice(id(patient), "A").getInvoiceDocument());
        invoices(insurer).uploadAccountingStatement(statement);

        AccountingStatement mine = invoices(patient).getAccountingStatements(null, null, null, null, id(insurer))
                .iterator().next();
        InvoiceDocument doc = mine.getAccountingStatement();
        // The first 10 bytes are read with the full length passed.
        assertArrayEquals(Arrays.copyOfRange(CONTENT, 0, 10), invoices(patient).getPartialAccountingStatementContent(
                mine.getId(), doc.getDocumentId(), doc.getInvoiceFiles().get(0).getInternalId(), 0, 10, CONTENT.length));

        AccountingStatement change = new AccountingStatement();
        change.setId(mine.getId());
        // One update after creation gives object version 2.
        assertEquals(2, invoices(insurer).updateAccountingStatement(change, null).getObjVersion());
        invoices(patient).setAccountingStatementArchived(List.of(mine.getId()), true);
        invoices(patient).denoteViewedAccountingStatements(List.of(mine.getId()));
        // The fourth argument selects by archived state. After archiving, the non-archived list is
        // empty and the archived one holds the statement.
        assertTrue(invoices(patient).getAccountingStatements(null, null, null, false, null).isEmpty());
        assertEquals(1, invoices(patient).getAccountingStatements(null, null, null, true, null).size());
    }

    static InvoiceReceipt receipt(String ownerId, String invoiceId, String status) {
        InvoiceReceipt r = new InvoiceReceipt();
        r.setOwnerId(ownerId);
        r.setInvoiceId(invoiceId);
        // Every receipt built here has the same submission, part and receipt ids.
        r.setSubmissionId("S-1");
        r.setSubmissionPartId("1");
        r.setReceiptId("R-1");
        r.setDirectPaymentStatus(status);
        return r;
    }

    @Test
    void invoiceReceiptsFromTheInsurance() throws Exception {
        Shell insurer = insurance();
        Shell patient = loggedInPatient();
        Invoice own = invoices(patient).uploadInvoice(invoice(id(patient), "IR-1"), null, null, null, null);
        InvoiceReceipt created = invoices(insurer).createInvoiceReceipt(receipt(id(patient), own.getId(), "ACCEPTED"));
        assertEquals("ACCEPTED", invoices(patient).findInvoiceReceiptsByInvoice(List.of(own.getId())).iterator().next()
                .getDirectPaymentStatus());

        created.setDirectPaymentStatus("PAID");
        // Updating the created receipt once gives object version 2.
        assertEquals(2, invoices(insurer).updateInvoiceReceipt(created).getObjVersion());
        // The batch update sends a new receipt object without an id, yet the single stored receipt
        // becomes REJECTED. It is therefore matched without its id, and no second receipt is
        // added.
        invoices(insurer).updateInvoiceReceipts(List.of(receipt(id(patient), own.getId(), "REJECTED")));
        Collection<InvoiceReceipt> read = invoices(patient).findInvoiceReceiptsByInvoice(List.of(own.getId()));
        assertEquals(1, read.size());
        assertEquals("REJECTED", read.iterator().next().getDirectPaymentStatus());

        invoices(insurer).deleteInvoiceReceipt(created.getId());
        assertTrue(invoices(patient).findInvoiceReceiptsByInvoice(List.of(own.getId())).isEmpty());
    }

    @Test
    void ownerRenewsKeysOfInvoicesOthersCreated() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell patient = loggedInPatient();
        Invoice uploaded = upload(practice, patient, "K-1");
        // Renews the owner keys of invoices since one hour ago. Both the owner and the creator can
        // still read afterwards.
        invoices(patient).renewInvoiceOwnerKeys(id(patient), DateTime.now().minusHours(1));
        assertEquals("K-1", invoices(patient).getInvoiceById(uploaded.getId()).getInvoiceNumber());
        assertEquals("K-1", invoices(practice).getInvoiceById(uploaded.getId()).getInvoiceNumber());
    }

    /**
     * A custodian registers a managed client and opens a shell for it. Setting up the client's
     * access control gives the custodian an insert right, through which it reads an invoice a
     * practice uploads for the client.
     */
    @Test
    void custodianGetsAccessToItsManagedAccountsInvoices() throws Exception {
        Shell custodian = loggedInPatient();
        Person kid = new Person();
        kid.setGivenName("Kid");
        kid.setFamilyName("Mustermann");
        kid.setDateOfBirth(new LocalDate(2015, 1, 1));
        String clientId = custodian.getAccountService().registerCustodianClient(kid, new RegisterPatient());
        Shell client = custodian.instantiateCustodianClientShell(clientId, null);
        invoices(client).initializeAccessControlForCustodian();
        assertTrue(invoices(custodian).hasInsertRight(clientId));

        Shell practice = RegistrationJobsTest.loggedInPractice();
        Invoice uploaded = invoices(practice).uploadInvoice(invoice(clientId, "C-1"), null, null, null, null);
        assertEquals("C-1", invoices(custodian).getInvoiceById(uploaded.getId()).getInvoiceNumber());
    }
}
