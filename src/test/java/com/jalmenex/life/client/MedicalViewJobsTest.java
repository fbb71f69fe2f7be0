package com.jalmenex.life.client;

import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MedicalView;
import com.jalmenex.life.client.data.MedicalViewAccess;
import com.jalmenex.life.mdm.core.Document;
import com.jalmenex.life.mdm.core.FreeText;
import com.jalmenex.life.medicaldata.dto.MedicalViewAccessFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewFilter;
import com.jalmenex.life.medicaldata.dto.MedicalViewType;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.jalmenex.life.client.MedicalDataJobsTest.id;
import static com.jalmenex.life.client.MedicalDataJobsTest.note;
import static org.junit.jupiter.api.Assertions.*;

/** Medical view jobs: views of own data and their sync, fixed-token and requested access, labels. */
class MedicalViewJobsTest extends StandInTest {

    /**
     * Asks for core.freetext entries owned by the view's owner (view.getCgmId()) and passes the
     * view, so the read goes through it. Every type ("*") is mapped to FreeText.
     */
    static Collection<MDO> viewEntries(Shell shell, MedicalView view) {
        return shell.getMedicalService().getEntries(null, null, new String[] {"core.freetext"}, null, null,
                List.of(view.getCgmId()),
                Map.of("*", FreeText.class), view);
    }

    /**
     * Casts each value to FreeText, so any other entry type throws ClassCastException. Collecting
     * into a set drops order and duplicates, so two notes with equal text count once.
     */
    static Set<String> texts(Collection<MDO> mdos) {
        return mdos.stream().map(m -> ((FreeText) m.getValue()).getText()).collect(java.util.stream.Collectors.toSet());
    }

    @Test
    void masterViewSyncsOwnDataAndIsReadWithTheViewKey() throws Exception {
        Shell patient = loggedInPatient();
        patient.getMedicalService().createEntry("core.freetext", null, note("first"), DateTime.now());
        MedicalViewService views = patient.getMedicalViewService();
        MedicalView view = views.createMedicalView(MedicalViewType.MASTER);
        // The note "second" is created only after this sync, and the test syncs again before
        // expecting it in the view.
        views.syncMedicalViewMDOs(view);
        assertEquals(Set.of("first"), texts(viewEntries(patient, view)));

        patient.getMedicalService().createEntry("core.freetext", null, note("second"), DateTime.now());
        MedicalViewFilter mine = new MedicalViewFilter();
        mine.setCgmId(id(patient));
        // Reloads the view from the store by filtering on the owner's id and takes the first hit,
        // because a fresh patient owns just this one view.
        MedicalView stored = views.findMedicalViewsByFilter(mine, null).iterator().next();
        assertNotNull(stored.getRecordsUpdatedOn(), "a sync stamps the view");
        views.syncMedicalViewMDOs(stored);
        // Reads through the original view object rather than the reloaded one; both carry the same
        // id.
        assertEquals(Set.of("first", "second"), texts(viewEntries(patient, view)));

        views.deleteMedicalView(view.getId());
        assertTrue(views.findMedicalViewsByFilter(mine, null).isEmpty());
    }

    @Test
    void fixedTokenLogsIntoTheViewUntilTheAccessIsDeleted() throws Exception {
        // Registers explicitly instead of using loggedInPatient because the password "secret-1" is
        // passed again when the fixed access is created and when it is deleted.
        String username = uniqueName("patient");
        registerPatient(username, "secret-1");
        Shell patient = newShell();
        patient.getLoginService().login(username, "secret-1");
        patient.getMedicalService().createEntry("core.freetext", null, note("shown"), DateTime.now());
        MedicalViewService views = patient.getMedicalViewService();
        MedicalView view = views.createMedicalView(MedicalViewType.MASTER);
        views.syncMedicalViewMDOs(view);
        // A fixed access takes the owner's password, the view and a display name. Its token alone
        // is what a viewer logs in with.
        MedicalViewAccess access = views.createFixedMedicalViewAccess("secret-1", view, "Dr. Shoulder");

        Shell viewer = newShell();
        // The viewer shell never logged in as a participant; the token is enough to open the view
        // and read its entries.
        MedicalView opened = viewer.getMedicalViewService().loginFixedMedicalViewAccess(access.getToken());
        assertEquals(view.getId(), opened.getId());
        assertEquals(Set.of("shown"), texts(viewEntries(viewer, opened)));

        views.deleteFixedMedicalViewAccess("secret-1", access);
        // After deletion the same token is refused with AuthenticationException. A new shell is
        // used, so nothing from the earlier viewer login is reused.
        assertThrows(AuthenticationException.class,
                () -> newShell().getMedicalViewService().loginFixedMedicalViewAccess(access.getToken()));
    }

    @Test
    void requestedAccessIsGrantedAndThePracticeReadsTheViewAndItsDocuments() throws Exception {
        Shell patient = loggedInPatient();
        Shell practice = RegistrationJobsTest.loggedInPractice();
        byte[] content = "a document of forty-two bytes, give or ta".getBytes(StandardCharsets.US_ASCII);
        Document document = new Document();
        document.setContent(content);
        String documentId = patient.getMedicalService().createEntry("core.document", null, document, DateTime.now());
        MedicalViewService views = patient.getMedicalViewService();
        MedicalView view = views.createMedicalView(MedicalViewType.MASTER);
        views.syncMedicalViewMDOs(view);

        // The access is created without a view and expires one day out. The practice requests it
        // by token, and only the later grant binds it to the view.
        MedicalViewAccess access = views.createMedicalViewAccess(DateTime.now().plusDays(1));
        practice.getMedicalViewService().requestMedicalViewAccess(access.getToken(), "Praxis");
        // An empty filter is enough here, because the fresh patient owns just the access created
        // above.
        MedicalViewAccess requested = views.findMedicalViewAccessByFilter(new MedicalViewAccessFilter()).iterator().next();
        assertEquals(id(practice), requested.getRequestCgmId());
        // Before the grant, reading the access by token shows no request key.
        assertNull(practice.getMedicalViewService().getMedicalViewAccessByToken(access.getToken(), null)
                .getRequestMedicalViewKey(), "no key before the grant");
        views.grantMedicalViewAccess(requested, view);

        MedicalViewAccess granted = practice.getMedicalViewService().getMedicalViewAccessByToken(access.getToken(), null);
        MedicalView opened = practice.getMedicalViewService().findMedicalViewByAccess(granted);
        // The practice asks for the patient's core.document entries, naming the patient as owner
        // and passing the view it opened.
        MDO mdo = practice.getMedicalService().getEntries(null, null, new String[] {"core.document"}, null, null,
                List.of(id(patient)), Map.of("*", Document.class), opened).iterator().next();
        assertEquals(documentId, mdo.getId());
        assertArrayEquals(content, practice.getMedicalViewService().getMdoContent(mdo, null, granted.getId()));
        // Offsets 3 and 30 are compared against Arrays.copyOfRange(content, 3, 30): 27 bytes, from
        // index 3 inclusive to 30 exclusive.
        assertArrayEquals(Arrays.copyOfRange(content, 3, 30),
                practice.getMedicalViewService().getPartialMdoContent(mdo, null, granted.getId(), 3, 30));
    }

    @Test
    void labelsGroupEntriesAndAreListedSearchedAndRemoved() throws Exception {
        Shell patient = loggedInPatient();
        // createEntryWithReceipt returns the stored MDO with its id, which addLabel and
        // getLabelsByMDOIds need.
        MDO a = patient.getMedicalService().createEntryWithReceipt("core.freetext", null, note("a"), DateTime.now());
        MDO b = patient.getMedicalService().createEntryWithReceipt("core.freetext", null, note("b"), DateTime.now());
        MdoLabelService labels = patient.getMdoLabelService();
        labels.addLabel(List.of(a, b), "Allergie");
        labels.addLabel(List.of(b), "Impfung");
        // A second patient adding the same label with no entries must not show up in this
        // patient's label list (checked below).
        loggedInPatient().getMdoLabelService().addLabel(List.of(), "Allergie");

        // The lookup uses lowercase "allergie" yet finds both entries labelled "Allergie", so this
        // query matches labels without regard to case.
        assertEquals(Set.of("a", "b"), texts(labels.getMDOsByLabels(List.of("allergie"), null, null)));
        assertEquals(Set.of("Allergie", "Impfung"), Set.copyOf(labels.getAllLabels()), "only own labels");
        // "imp" finds "Impfung", so the search matches a partial, lowercase term.
        assertEquals(List.of("Impfung"), labels.searchLabels("imp"));
        assertEquals(Set.of("Allergie", "Impfung"), labels.getLabelsByMDOIds(List.of(b.getId())).get(b.getId()));

        // Removing the label from entry a alone leaves b still labelled "Allergie".
        labels.removeLabel(List.of(a.getId()), "Allergie");
        assertEquals(Set.of("b"), texts(labels.getMDOsByLabels(List.of("Allergie"), null, null)));
    }
}
