/*
 * Tests submissions of medical entries from an owner to a recipient, and submission rights that
 * let a delegatee submit on the owner's behalf. Patients and practices come from loggedInPatient
 * and RegistrationJobsTest.loggedInPractice, and entries are written through the medical service.
 * texts reads back what a recipient sees by filtering on a submission id. The first test follows
 * one submission through listing, a partial content read, a receipt and deletion. The second
 * grants insert access and a submission right, submits through the right, then removes it.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MdoFilter;
import com.jalmenex.life.client.data.mdo.MdoSubmission;
import com.jalmenex.life.client.data.submission.SubmissionType;
import com.jalmenex.life.mdm.core.Document;
import com.jalmenex.life.mdm.core.FreeText;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.jalmenex.life.client.MedicalDataJobsTest.id;
import static com.jalmenex.life.client.MedicalDataJobsTest.note;
import static org.junit.jupiter.api.Assertions.*;

/** Submissions of medical data to a recipient, and rights to submit for an owner. */
class SubmissionJobsTest extends StandInTest {

    /** The texts of the submitted notes, as the recipient reads them. */
    static List<String> texts(Shell recipient, MdoSubmission submission) {
        // Filters the recipient's entries by submission id with a null class and keeps only
        // FreeText values, so submitted documents are dropped from the result.
        MdoFilter filter = new MdoFilter();
        filter.setSubmission(submission.getId());
        return recipient.getMedicalService().getEntriesByMdoFilter(List.of(filter), (Class<?>) null).stream()
                .filter(m -> m.getValue() instanceof FreeText).map(m -> ((FreeText) m.getValue()).getText()).toList();
    }

    @Test
    void ownerSubmitsTheRecipientReadsAndAcknowledgesThenTheOwnerDeletes() throws Exception {
        Shell patient = loggedInPatient();
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Document document = new Document();
        document.setContent("referral letter".getBytes(StandardCharsets.US_ASCII));
        // Both entries are created in the patient's own record, with a null second argument, and
        // then submitted together to the practice as MDO with a comment.
        String doc = patient.getMedicalService().createEntry("core.document", null, document, DateTime.now());
        String text = patient.getMedicalService().createEntry("core.freetext", null, note("referral"), DateTime.now());
        SubmissionService submissions = patient.getMdoSubmissionService();
        submissions.createSubmission(List.of(doc, text), id(practice), SubmissionType.MDO, "please see");

        // start and end lie one minute before and after the submission, so a window starting at
        // end finds nothing.
        DateTime start = DateTime.now().minusMinutes(1);
        DateTime end = DateTime.now().plusMinutes(1);
        MdoSubmission own = submissions.getOwnerSubmissions(SubmissionType.MDO, null).get(0);
        assertEquals("please see", own.getComment());
        assertEquals(List.of(own.getId()), submissions.getOwnerSubmissionsByTimeRange(SubmissionType.MDO, start, end,
                null).stream().map(MdoSubmission::getId).toList());
        assertTrue(submissions.getOwnerSubmissionsByTimeRange(SubmissionType.MDO, end, end.plusMinutes(1), null)
                .isEmpty());
        // getSubmissionsByMdoIds finds the submission from the id of just one of its entries.
        assertEquals(List.of(own.getId()), submissions.getSubmissionsByMdoIds(List.of(text)).stream()
                .map(MdoSubmission::getId).toList());

        SubmissionService received = practice.getMdoSubmissionService();
        MdoSubmission in = received.getReceivedSubmissionsByTimeRange(SubmissionType.MDO, start, end, null).get(0);
        assertEquals(List.of(in.getId()), received.getReceivedSubmissions(SubmissionType.MDO, null).stream()
                .map(MdoSubmission::getId).toList());
        assertEquals(List.of("referral"), texts(practice, in));
        // The bytes read are "letter", which starts at byte 9 of the 15-byte "referral letter";
        // the version is taken from the first entry listed in the submission.
        assertArrayEquals("letter".getBytes(StandardCharsets.US_ASCII),
                received.getPartialMdoContentForSubmission(in.getId(), doc, in.getMdos().get(0).getMdoVersion(), 9, 15,
                        15));
        // A receipt created by the recipient shows up for the owner with its status.
        received.createSubmissionReceipt(in.getId(), "READ");
        assertEquals("READ", submissions.getReceiptsForSubmission(own.getId()).get(0).getStatus());

        // Deleting on the owner's side also removes the submission from the recipient's received
        // list.
        submissions.deleteSubmission(own.getId());
        assertTrue(received.getReceivedSubmissions(SubmissionType.MDO, null).isEmpty());
    }

    @Test
    void aDelegateeSubmitsForTheOwnerWhileTheRightLasts() throws Exception {
        Shell patient = loggedInPatient();
        Shell practice = RegistrationJobsTest.loggedInPractice();
        Shell clinic = RegistrationJobsTest.loggedInPractice();
        // Insert access lets the practice create an entry in the patient's record, but submitting
        // it on to the clinic is still refused without a submission right.
        patient.getMedicalAccessControlService().grantInsert(id(practice));
        String finding = practice.getMedicalService().createEntry("core.freetext", id(patient), null, note("finding"),
                DateTime.now());
        SubmissionService submissions = practice.getMdoSubmissionService();
        assertThrows(RuntimeException.class, () -> submissions.createSubmission(List.of(finding), id(patient),
                id(clinic), SubmissionType.MDO, null), "no right yet");

        SubmissionRightService rights = patient.getSubmissionRightService();
        // The right names the practice as delegatee and the clinic as recipient, starts a minute
        // in the past with a null end, and covers MDO only.
        rights.createSubmissionRight(id(practice), id(clinic), DateTime.now().minusMinutes(1), null, SubmissionType.MDO);
        assertTrue(practice.getSubmissionRightService().hasRight(id(patient), SubmissionType.MDO));
        assertEquals(id(clinic), rights.getRights(id(patient), SubmissionType.MDO).get(0).getRecipient());
        // The submission made under the right has the patient as owner, reaches the clinic, and is
        // also listed among the patient's own submissions.
        submissions.createSubmission(List.of(finding), id(patient), id(clinic), SubmissionType.MDO, "for you");
        MdoSubmission in = clinic.getMdoSubmissionService().getReceivedSubmissions(SubmissionType.MDO, null).get(0);
        assertEquals(id(patient), in.getOwner());
        assertEquals(List.of("finding"), texts(clinic, in));
        assertEquals("for you", patient.getMdoSubmissionService().getOwnerSubmissions(SubmissionType.MDO, null).get(0)
                .getComment(), "the owner reads it too");

        // Removing the right ends it both for the delegatee's hasRight check and in the patient's
        // list of rights.
        rights.removeSubmissionRightForDelegatee(id(practice), SubmissionType.MDO);
        assertFalse(practice.getSubmissionRightService().hasRight(id(patient), SubmissionType.MDO));
        assertTrue(rights.getRights(id(patient), SubmissionType.MDO).isEmpty());
    }
}
