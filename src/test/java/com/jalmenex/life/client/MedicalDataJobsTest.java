/*
 * Exercises the medical-data client end to end against the shared SERVER from StandInTest, with
 * each test logging in fresh patient and practice shells. The tests cover storing, reading,
 * versioned updates, deletes, deltas, batches, document ranges, sharing and rights, hierarchy
 * links, action contexts, emergency access, app permissions, contacts, ad-hoc entries,
 * notifications and medication documents. Small static helpers build FreeText notes, contacts and
 * MDOs and read participant ids, so the assertions can compare plain texts and id sets.
 * Server-side lists such as sent mails accumulate across tests, so checks filter them by addresses
 * built from uniqueName values.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.appstore.dto.App;
import com.jalmenex.life.catalogs.dto.CommunicationType;
import com.jalmenex.life.client.data.MDO;
import com.jalmenex.life.client.data.MdoDelta;
import com.jalmenex.life.client.data.MdoFilter;
import com.jalmenex.life.client.data.contact.ContactCreationException;
import com.jalmenex.life.client.util.bmp.DrugResolver;
import com.jalmenex.life.client.util.bmp.MedicationPlanTransformer;
import com.jalmenex.life.client.util.prescription.ERezeptTransformer;
import com.jalmenex.life.contract.dto.EnrollPatient;
import com.jalmenex.life.contract.dto.RegisterPatient;
import com.jalmenex.life.mdm.core.Contact;
import com.jalmenex.life.mdm.core.Document;
import com.jalmenex.life.mdm.core.FreeText;
import com.jalmenex.life.mdm.core.Thumbnail;
import com.jalmenex.life.mdm.core.bmp.MedicationPlan;
import com.jalmenex.life.mdm.core.personal.Profile;
import com.jalmenex.life.mdm.core.prescription.ERezept;
import com.jalmenex.life.medicaldata.dto.AccessRight;
import com.jalmenex.life.medicaldata.dto.Privacy;
import com.jalmenex.life.medicaldata.exceptions.PermissionsNotGrantedException;
import com.jalmenex.life.pharmacy.dto.Pharmacy;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.shared.cdm.Patient;
import com.jalmenex.life.shared.cdm.Person;
import com.jalmenex.life.shared.cdm.Telecom;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import standin.appstore.AppPermissionsServiceStandIn;
import standin.appstore.AppServiceStandIn;
import standin.medicaldata.MedicalDataServiceStandIn;
import standin.messaging.MailingServiceStandIn;
import standin.messaging.MessagingServiceStandIn;
import standin.participant.ProfileServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Medical data jobs: store, read, sync, update, delete, batches, documents, rights and sharing, emergency data,
 * app permissions, contacts, ad-hoc entries, medication documents.
 */
class MedicalDataJobsTest extends StandInTest {

    /**
     * Only the name varies between calls, so tests tell contacts apart by name alone.
     */
    static Contact contact(String name) {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setEmail("praxis@example.org");
        return contact;
    }

    /**
     * Wraps a text as the FreeText payload used for the core.freetext entries throughout the
     * tests.
     */
    static FreeText note(String text) {
        FreeText note = new FreeText();
        note.setText(text);
        return note;
    }

    /**
     * Reads core.freetext entries as FreeText; a null owner passes a null owner list rather than a
     * list holding null, while a practice passes the patient's id to read that patient's notes.
     */
    static Collection<MDO> notes(Shell shell, String owner) {
        return shell.getMedicalService().getEntriesForTargetClass(null, null, new String[] {"core.freetext"}, null,
                owner == null ? null : List.of(owner), FreeText.class);
    }

    @Test
    void patientStoresReadsUpdatesAndDeletesAnEntry() throws Exception {
        Shell shell = loggedInPatient();
        MedicalService medical = shell.getMedicalService();
        // createEntryWithReceipt returns the stored MDO with its id and object version, unlike
        // createEntry, which returns only the id string.
        MDO created = medical.createEntryWithReceipt("core.freetext", "ex-1", note("first"), DateTime.now());
        assertNotNull(created.getId());
        // A contact is stored next to the note so that the type filter in notes has something to
        // leave out.
        medical.createEntry("core.contact", null, contact("Dr. Who"), DateTime.now());

        Collection<MDO> read = notes(shell, null);
        assertEquals(1, read.size(), "only the note, not the contact");
        assertEquals("first", ((FreeText) read.iterator().next().getValue()).getText());

        // The version read at creation is passed as the expected version; on success the stored
        // version rises by one, as the check below shows.
        medical.updateEntry(created.getId(), note("second"), DateTime.now(), created.getObjVersion());
        MDO updated = medical.getEntry(created.getId(), FreeText.class);
        assertEquals("second", ((FreeText) updated.getValue()).getText());
        assertEquals(created.getObjVersion() + 1, updated.getObjVersion());
        // After the update, the same old version no longer matches the stored one, so a second
        // update with it must fail; any RuntimeException passes.
        assertThrows(RuntimeException.class, () -> medical.updateEntry(created.getId(), note("stale"),
                DateTime.now(), created.getObjVersion()), "a stale expected version is refused");

        medical.deleteEntry(created.getId());
        assertTrue(notes(shell, null).isEmpty());
    }

    @Test
    void loginStoresTheProfileAndContactsComeBack() throws Exception {
        // loggedInPatient comes from the base class; logging in already stores a profile entry,
        // which the count below relies on.
        Shell shell = loggedInPatient();
        assertNotNull(shell.getLoginState().getProfile());
        assertEquals(1, shell.getMedicalService().getEntriesForTargetClass(null, null,
                new String[] {"core.personal.profile"}, null, null, null).size(), "profile stored at login");

        ContactService contacts = shell.getContactService();
        // The returned id is the key for the later update and delete.
        String id = contacts.createContact(contact("Dr. Anna Schmidt"));
        contacts.updateContact(id, contact("Dr. Anna Schmidt-Meier"));
        Collection<MDO> read = contacts.getContacts();
        // The update replaces the contact in place, so exactly one contact remains and it carries
        // the new name.
        assertEquals(1, read.size());
        assertEquals("Dr. Anna Schmidt-Meier", ((Contact) read.iterator().next().getValue()).getName());
        contacts.deleteContact(id);
        assertTrue(contacts.getContacts().isEmpty());
    }

    @Test
    void deltaReportsNewChangedAndDeletedEntries() throws Exception {
        Shell shell = loggedInPatient();
        MedicalService medical = shell.getMedicalService();
        String kept = medical.createEntry("core.freetext", null, note("kept"), DateTime.now());
        String gone = medical.createEntry("core.freetext", null, note("gone"), DateTime.now());
        // The window starts a minute back so both notes created above fall inside it.
        DateTime after = DateTime.now().minusMinutes(1);
        // The first delta is limited to core.freetext and reports both new notes.
        MdoDelta first = medical.getDeltaForTargetClass(after, new String[] {"core.freetext"}, FreeText.class, null, null);
        assertEquals(2, first.getNewOrUpdated().size());

        // This updateEntry overload takes no expected version.
        medical.updateEntry(kept, note("changed"), DateTime.now());
        medical.deleteEntry(gone);
        // The second delta starts at the server timestamp returned by the first, so only later
        // changes show: kept as updated and gone as a deleted id.
        MdoDelta next = medical.getDeltaForTargetClass(first.getCurrentTimestamp(), null, FreeText.class, null, null);
        assertEquals(List.of(kept), next.getNewOrUpdated().stream().map(MDO::getId).toList());
        assertEquals("changed", ((FreeText) next.getNewOrUpdated().iterator().next().getValue()).getText());
        assertTrue(next.getDeleted().contains(gone));
    }

    @Test
    void documentContentComesBackWholeAndByRange() throws Exception {
        Shell shell = loggedInPatient();
        MedicalService medical = shell.getMedicalService();
        // The text has 36 characters, a dash and 36 more, 73 ASCII bytes in all.
        byte[] content = "0123456789abcdefghijklmnopqrstuvwxyz-0123456789abcdefghijklmnopqrstuvwxyz"
                .getBytes(StandardCharsets.US_ASCII);
        Document document = new Document();
        document.setContent(content);
        String id = medical.createEntry("core.document", null, document, DateTime.now());

        Document read = medical.getDocumentData(id);
        assertEquals(content.length, read.getContentSize());
        // The range end is exclusive like copyOfRange: start 5 and end 40 give the 35 bytes at
        // indices 5 to 39, and the total size is passed as the last argument.
        assertArrayEquals(Arrays.copyOfRange(content, 5, 40),
                medical.getPartialMdoContent(id, 5, 40, read.getContentSize()));
        assertNotNull(medical.getDocumentDownloadUrl(id, null));
        // A range from 0 to the full length returns the whole content unchanged.
        assertArrayEquals(content, medical.getPartialMdoContent(id, 0, content.length, content.length));
    }

    /**
     * The participant id from the login state serves as owner, recipient and issuer in the rights
     * tests.
     */
    static String id(Shell shell) {
        return shell.getLoginState().getParticipantId();
    }

    @Test
    void sharedEntriesAreReadableByTheRecipientOnlyUntilRevoked() throws Exception {
        Shell patient = loggedInPatient();
        Shell practice = RegistrationJobsTest.loggedInPractice();
        MedicalService medical = patient.getMedicalService();
        MDO shared = medical.createEntryWithReceipt("core.freetext", null, note("shared"), DateTime.now());
        String kept = medical.createEntry("core.freetext", null, note("kept"), DateTime.now());
        // Before any sharing, the practice cannot read the patient's entry.
        assertThrows(RuntimeException.class, () -> practice.getMedicalService().getEntry(shared.getId(), FreeText.class),
                "nothing shared yet");

        MedicalDataSharingService sharing = patient.getMedicalDataSharingService();
        // Only the MDOs in the list are shared; the two trailing arguments are left null.
        sharing.shareMedicalData(id(practice), List.of(shared), null, null);
        assertEquals("shared", ((FreeText) practice.getMedicalService().getEntry(shared.getId(), FreeText.class)
                .getValue()).getText());
        // The note that was not shared stays unreadable for the practice.
        assertThrows(RuntimeException.class, () -> practice.getMedicalService().getEntry(kept, FreeText.class));
        assertEquals(List.of(shared.getId()), List.copyOf(sharing.getMedicalDataIdsSharedWithRecipient(id(practice))));
        assertEquals(Set.of(id(practice)), sharing.getListOfRecipients());

        // Revoking returns the ids whose access was actually revoked, here just the shared note.
        assertEquals(List.of(shared.getId()), List.copyOf(sharing.revokeMedicalDataAccess(id(practice),
                List.of(shared.getId()))));
        assertThrows(RuntimeException.class, () -> practice.getMedicalService().getEntry(shared.getId(), FreeText.class),
                "a revoked right stops reads");

        // A right is rebuilt by hand: issued by the patient, the practice as source owner, the
        // patient as target owner and the shared note as target MDO; restoring it brings back the
        // practice's read.
        AccessRight restored = new AccessRight();
        restored.setIssuer(id(patient));
        restored.setSourceOwner(id(practice));
        restored.setTargetOwner(id(patient));
        restored.setTargetMdo(shared.getId());
        patient.getMedicalAccessControlService().restoreAccessRights(List.of(restored));
        assertNotNull(practice.getMedicalService().getEntry(shared.getId(), FreeText.class).getValue());
    }

    @Test
    void grantedAccessCoversPresentAndFutureEntriesUntilRevoked() throws Exception {
        Shell patient = loggedInPatient();
        Shell practice = RegistrationJobsTest.loggedInPractice();
        MedicalService medical = patient.getMedicalService();
        String before = medical.createEntry("core.freetext", null, note("before"), DateTime.now());
        String denied = medical.createEntry("core.freetext", null, note("private"), DateTime.now());
        // Marking one note DENY keeps it out of the general grant given below.
        patient.getMedicalAccessControlService().setMdoPrivacy(List.of(denied), Privacy.DENY, null, true);
        assertEquals(Privacy.DENY, patient.getMedicalAccessControlService().getMdoPrivacy(List.of(denied), null)
                .get(denied));

        // The grant covers the patient's entries as a whole rather than a list of ids.
        patient.getMedicalAccessControlService().grantAccess(id(practice));
        // A note created after the grant is still visible, so the grant is not limited to entries
        // that existed when it was given.
        String after = medical.createEntry("core.freetext", null, note("after"), DateTime.now());
        assertEquals(Set.of(before, after), notes(practice, id(patient)).stream().map(MDO::getId)
                .collect(Collectors.toSet()), "the denied entry is left out");
        // Both the granting patient and the receiving practice see the right among their granted
        // rights.
        assertFalse(patient.getMedicalService().getGrantedRights().isEmpty());
        assertFalse(practice.getMedicalService().getGrantedRights().isEmpty());

        // A delta from epoch 0 with the patient as owner gives the same two notes, before and
        // after, still leaving out the denied one.
        assertEquals(2, practice.getMedicalService().getDeltaForTargetClass(new DateTime(0), new String[] {"core.freetext"},
                FreeText.class, id(patient), null).getNewOrUpdated().size(), "the practice syncs the patient's notes");

        // After revoking with these flags, the practice's read of the patient's notes comes back
        // empty.
        patient.getMedicalAccessControlService().revokeAccess(id(practice), true, false);
        assertTrue(notes(practice, id(patient)).isEmpty());
    }

    @Test
    void hierarchyAndParentsComeFromTheLinksTheCallerMayRead() throws Exception {
        Shell patient = loggedInPatient();
        MedicalService medical = patient.getMedicalService();
        MDO root = medical.createEntryWithReceipt("core.freetext", null, note("root"), DateTime.now());
        MDO child = medical.createEntryWithReceipt("core.freetext", null, note("child"), DateTime.now());
        MDO grandchild = medical.createEntryWithReceipt("core.freetext", null, note("grandchild"), DateTime.now());
        // The links are added directly on the server's MedicalDataServiceStandIn to form the chain
        // root, child, grandchild.
        MedicalDataServiceStandIn links = SERVER.standIn(MedicalDataServiceStandIn.class);
        links.addChild(root.getId(), child.getId());
        links.addChild(child.getId(), grandchild.getId());

        // Without recursion the result is the root and its direct child; with recursion the
        // grandchild is added.
        assertEquals(Set.of(root.getId(), child.getId()), ids(medical.getMdosByHierarchy(root.getId(), false)));
        assertEquals(Set.of(root.getId(), child.getId(), grandchild.getId()),
                ids(medical.getMdosByHierarchy(root.getId(), true)));
        // The result maps each child id to its parents; the grandchild's only parent is the child.
        assertEquals(Set.of(child.getId()), ids(medical.getParentMdosForChildren(List.of(grandchild.getId()))
                .get(grandchild.getId())));

        Shell practice = RegistrationJobsTest.loggedInPractice();
        // The practice gets root and grandchild but not the child between them.
        patient.getMedicalDataSharingService().shareMedicalData(id(practice), List.of(root, grandchild), null, null);
        MedicalService reader = practice.getMedicalService();
        // The recursive walk still reaches the grandchild through the unreadable child, which
        // itself is left out.
        assertEquals(Set.of(root.getId(), grandchild.getId()), ids(reader.getMdosByHierarchy(root.getId(), true)),
                "the child the practice may not read is left out");
        // The grandchild's only parent is unreadable, so its entry is an empty collection rather
        // than a missing key.
        assertTrue(reader.getParentMdosForChildren(List.of(grandchild.getId())).get(grandchild.getId()).isEmpty());
    }

    /**
     * Collecting into a set lets assertions ignore order and collapse repeated ids.
     */
    static Set<String> ids(Collection<MDO> mdos) {
        return mdos.stream().map(MDO::getId).collect(Collectors.toSet());
    }

    @Test
    void practiceStoresForThePatientOnlyWithAnInsertRight() throws Exception {
        Shell patient = loggedInPatient();
        Shell practice = RegistrationJobsTest.loggedInPractice();
        MedicalService medical = practice.getMedicalService();
        // Without an insert right, storing an entry owned by the patient fails.
        assertThrows(RuntimeException.class, () -> medical.createEntry("core.freetext", id(patient), null,
                note("finding"), DateTime.now()));

        patient.getMedicalAccessControlService().grantInsert(id(practice));
        // The first argument is the owner, the second the participant that wants to insert.
        assertTrue(medical.hasInsertRight(id(patient), id(practice)));
        String id = medical.createEntry("core.freetext", id(patient), "ex-9", note("finding"), DateTime.now());
        // The read is repeated, and both passes must see the practice's finding under the
        // patient's entries.
        for (int read = 0; read < 2; read++) {
            assertEquals("finding", ((FreeText) notes(patient, null).iterator().next().getValue()).getText());
        }
        // The practice, as creator, finds the entry through its external id and the patient as
        // owner.
        assertEquals(List.of(id), medical.getEntriesByExId(List.of("ex-9"), id(practice), id(patient), null).stream()
                .map(MDO::getId).toList(), "the creator reads it back by external id");

        Shell other = loggedInPatient();
        // The new owner must also grant insert to the practice before the entry can move to them.
        other.getMedicalAccessControlService().grantInsert(id(practice));
        // The returned id is used for the read, since the moved entry is looked up by it and not
        // by the old id.
        String moved = medical.changeMdoOwner(id, id(other));
        assertEquals("finding", ((FreeText) other.getMedicalService().getEntry(moved, FreeText.class).getValue()).getText());
        assertTrue(notes(patient, null).isEmpty(), "the original is gone");
    }

    @Test
    void batchCreatesAndUpdatesInOrder() throws Exception {
        Shell shell = loggedInPatient();
        MedicalService medical = shell.getMedicalService();
        // Neither MDO has an id, so the batch creates both.
        MDO first = mdo(null, "b-1", "one");
        MDO second = mdo(null, "b-2", "two");
        List<MDO> created = medical.createOrUpdateEntries(List.of(first, second));
        // Results come back in input order, as their external ids show.
        assertEquals(List.of("b-1", "b-2"), created.stream().map(MDO::getExId).toList());

        // A mixed batch: a new note first, then the second note again under its existing id with a
        // new text.
        List<MDO> updated = medical.createOrUpdateEntries(List.of(mdo(null, "b-3", "three"),
                mdo(created.get(1).getId(), "b-2", "two again")));
        // The second result keeps the stored id, so that item was updated rather than created
        // again.
        assertEquals(created.get(1).getId(), updated.get(1).getId());
        assertEquals(Set.of("one", "two again", "three"), notes(shell, null).stream()
                .map(m -> ((FreeText) m.getValue()).getText()).collect(Collectors.toSet()));
    }

    /**
     * A null id makes the batch create the entry; a set id makes it update the entry with that id.
     */
    static MDO mdo(String id, String exId, String text) {
        MDO mdo = new MDO();
        mdo.setId(id);
        mdo.setExId(exId);
        mdo.setType("core.freetext");
        mdo.setDate(DateTime.now());
        mdo.setValue(note(text));
        return mdo;
    }

    @Test
    void actionContextsSelectEntriesUntilRemoved() throws Exception {
        Shell shell = loggedInPatient();
        MedicalService medical = shell.getMedicalService();
        String owner = id(shell);
        // This overload also takes the owner, a null external id and the action contexts to tag
        // the entry with.
        MDO tagged = medical.createEntryWithReceipt("core.freetext", owner, null, note("to review"), DateTime.now(),
                List.of("review"));
        medical.createEntry("core.freetext", null, note("plain"), DateTime.now());
        // Filtering by the review context returns only the tagged note, not the plain one.
        Collection<MDO> toReview = medical.getEntriesForTargetClass(null, null, new String[] {"core.freetext"},
                List.of("review"), null, FreeText.class);
        assertEquals(List.of(tagged.getId()), toReview.stream().map(MDO::getId).toList());

        // Removing the context for this owner takes the note out of the filter result below.
        medical.removeEntryActions(List.of(tagged.getId()), List.of("review"), owner);
        assertTrue(medical.getEntriesForTargetClass(null, null, new String[] {"core.freetext"}, List.of("review"),
                null, FreeText.class).isEmpty());
    }

    @Test
    void emergencyPinOpensTheEmergencyDataSetWhileActive() throws Exception {
        // Registering by hand keeps the password, which activating and revoking the PIN both need.
        String username = uniqueName("patient");
        registerPatient(username, "secret-1");
        Shell patient = newShell();
        patient.getLoginService().login(username, "secret-1");
        MDO allergy = patient.getMedicalService().createEntryWithReceipt("core.freetext", null, note("penicillin"),
                DateTime.now());
        patient.getMedicalService().createEntry("core.freetext", null, note("not for emergencies"), DateTime.now());
        EmergencyService emergency = patient.getEmergencyService();
        String pin = emergency.generateEmergencyPin();
        assertTrue(emergency.checkEmergencyPin(pin));
        // A PIN that was never generated is refused by the check.
        assertFalse(emergency.checkEmergencyPin("12"));
        emergency.activateEmergencyPin("secret-1", pin, "wallet", null);
        Document card = new Document();
        card.setContent("blood group A+".getBytes(StandardCharsets.US_ASCII));
        MDO cardMdo = patient.getMedicalService().createEntryWithReceipt("core.document", null, card, DateTime.now());
        // Only entries added here become part of the emergency data set; the second note is never
        // added.
        emergency.addEntries(List.of(allergy, cardMdo));
        Profile profile = new Profile();
        profile.setGivenName("Erika");
        // The profile is updated twice; the total of three entries below shows that the second
        // update replaces the first instead of adding a second profile.
        emergency.updateEmergencyProfile(profile);
        profile.setFamilyName("Mustermann");
        emergency.updateEmergencyProfile(profile);
        assertEquals("Mustermann", emergency.getEmergencyProfile().getFamilyName(), "the owner reads it too");
        assertEquals(3, emergency.getEntries().size(), "the allergy, the card and one profile");
        assertEquals(1, emergency.getEmergencyPins().size());

        Shell finder = newShell();
        // A fresh shell logs in with the PIN alone and reads only the emergency data set.
        finder.getLoginService().emergencyLogin(pin);
        // Only the added note appears, not the one kept out of the set.
        assertEquals(Set.of("penicillin"), finder.getEmergencyService().findEntriesByTypes(List.of("core.freetext"))
                .stream().map(m -> ((FreeText) m.getValue()).getText()).collect(Collectors.toSet()));
        assertEquals("Erika", finder.getEmergencyService().getEmergencyProfile().getGivenName());
        // The card text is 14 ASCII bytes, so the range 0 to 14 returns all of it to the finder.
        assertArrayEquals(card.getContent(), finder.getMedicalService().getPartialMdoContent(cardMdo.getId(), 0, 14, 14));

        // A disabled PIN refuses logins until it is enabled again.
        emergency.disableEmergencyPin(pin);
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().emergencyLogin(pin));
        emergency.enableEmergencyPin(pin);
        newShell().getLoginService().emergencyLogin(pin);
        // Removing by id takes the allergy out of the set while other entries stay.
        emergency.removeEntriesByIds(List.of(allergy.getId()));
        assertFalse(emergency.getEntryIds().contains(allergy.getId()));
        // Revoking needs the password and removes the PIN for good, so the list is empty and
        // logins fail.
        emergency.revokeEmergencyPin("secret-1", pin);
        assertTrue(emergency.getEmergencyPins().isEmpty());
        assertThrows(AuthenticationException.class, () -> newShell().getLoginService().emergencyLogin(pin));
    }

    @Test
    void appPermissionsAreGrantedQueriedAndCleared() throws Exception {
        String username = uniqueName("patient");
        registerPatient(username, "secret-1");
        Shell patient = newShell();
        patient.getLoginService().login(username, "secret-1");
        PermissionsService permissions = patient.getPermissionsService();
        // With a null app, the permissions list every type, including core.contact.
        assertTrue(permissions.getMedicalDataPermissions(null, null, null).contains("core.contact"),
                "without an app, all types");
        String app = uniqueName("app");
        // The required type is given as a path, yet the permissions below report it as
        // core.contact.
        SERVER.standIn(AppPermissionsServiceStandIn.class).setRequiredMedicalTypes(app, List.of("/core/contact"));
        // Once the shell carries an app id, reading permissions fails until the patient grants
        // them.
        patient.setAppId(app, "1", "android");
        assertThrows(PermissionsNotGrantedException.class, () -> permissions.getMedicalDataPermissions(app, "android", "1"));

        permissions.grantMedicalDataPermissions(app, "android", "1");
        assertEquals(Set.of("core.contact"), Set.copyOf(permissions.getMedicalDataPermissions(app, "android", "1")));
        assertEquals(List.of(app), permissions.findMyAuthorizedApps().stream().map(App::getAppId).toList());
        // The same user logs in through a different app id, whose grant is looked up separately
        // and so is missing.
        Shell otherApp = newShell();
        otherApp.setAppId(uniqueName("app"), "1", "android");
        otherApp.getLoginService().login(username, "secret-1");
        assertThrows(PermissionsNotGrantedException.class, () -> otherApp.getPermissionsService()
                .getMedicalDataPermissions(otherApp.getAppId(), "android", "1"), "another app's grant is not this app's");
        // With the grant in place, creating a contact succeeds; any exception would fail the test.
        patient.getContactService().createContact(contact("with the app's token"));

        // Clearing removes the grant, so the read fails again as before granting.
        permissions.clearMedicalDataPermissions(app, "android", "1");
        assertThrows(PermissionsNotGrantedException.class, () -> permissions.getMedicalDataPermissions(app, "android", "1"));
    }

    @Test
    void contactFromAPracticeIdIsCreatedOnce() throws Exception {
        Shell patient = loggedInPatient();
        String practiceName = uniqueName("Praxis");
        // The practice's participant id comes from the public credential returned by registration.
        String practiceId = RegistrationJobsTest.registerPractice(practiceName).getPublicCredential().getParticipant();
        ContactService contacts = patient.getContactService();
        String id = contacts.createContactWithCgmId(practiceId);
        // A second creation for the same id returns the existing contact's id instead of a new
        // one.
        assertEquals(id, contacts.createPracticeContactWithCgmId(practiceId), "no duplicate for the same id");
        Contact read = (Contact) contacts.getContacts().iterator().next().getValue();
        // The contact's name and referenced participant are filled from the registered practice.
        assertEquals(practiceName, read.getName());
        assertEquals(practiceId, read.getRefParticipant());
    }

    @Test
    void contactFromAPharmacyIdIsAPharmacyAndAnUnknownIdMakesNone() throws Exception {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.setName(uniqueName("Apotheke"));
        // The registration returns the pharmacy's participant id, which the contact creation uses.
        String pharmacyId = newShell().getRegistrationService().registerPharmacy(pharmacy, new RegisterInstitution())
                .getPublicCredential().getParticipant();
        ContactService contacts = loggedInPatient().getContactService();
        contacts.createPharmacyContactWithId(pharmacyId);
        assertEquals(Contact.ReferenceType.PHARMACY, ((Contact) contacts.getContacts().iterator().next().getValue()).getReferenceType());
        // An id that belongs to no registered participant yields a ContactCreationException and no
        // contact.
        assertThrows(ContactCreationException.class, () -> contacts.createContactWithCgmId("unknown"));
    }

    @Test
    void adHocEntryFromAPracticeIsAcquiredByThePatient() throws Exception {
        Shell practice = RegistrationJobsTest.loggedInPractice();
        // The practice shell sets a locale before sending the ad-hoc entry.
        practice.setLocale("de_DE");
        Shell patient = loggedInPatient();
        // The recipient is known only by a date of birth and a mobile number, not by a participant
        // id.
        Telecom mobile = new Telecom();
        mobile.setType(new CommunicationType());
        mobile.getType().setCode("PHONE_MOBILE");
        mobile.setTelecomData("+491701234567");
        Person person = new Person();
        person.setDateOfBirth(new LocalDate(1980, 5, 17));
        person.setTelecoms(List.of(mobile));
        Patient recipient = new Patient();
        recipient.setPersonalData(person);
        // The practice sends the payload as a JSON string; the returned MDO carries the token and
        // the secret needed to acquire it.
        MDO adHoc = practice.getMedicalService().createAdHocMdo(recipient, "core.freetext", null, DateTime.now(),
                "{\"text\":\"one tablet daily\"}", null);
        // MessagingServiceStandIn's sent list shows a text message to the recipient's mobile
        // number.
        assertTrue(SERVER.standIn(MessagingServiceStandIn.class).sent.stream()
                .anyMatch(m -> "+491701234567".equals(m.getMobileRecipient())), "the link goes out by text message");

        // A wrong secret with the right token acquires nothing.
        assertThrows(RuntimeException.class, () -> patient.getMedicalService().acquireAdHocMdo("1999-01-01",
                adHoc.getAdHocToken()), "a wrong secret opens nothing");
        // With the matching secret the entry becomes the acquiring patient's, and its text shows
        // up among that patient's notes.
        MDO acquired = patient.getMedicalService().acquireAdHocMdo(adHoc.getAdHocSecret(), adHoc.getAdHocToken());
        assertEquals(id(patient), acquired.getOwner());
        assertEquals(Set.of("one tablet daily"), notes(patient, null).stream()
                .map(m -> ((FreeText) m.getValue()).getText()).collect(Collectors.toSet()));
    }

    /** Registers and logs in a patient whose person data carries the address username@example.org. */
    private static Shell patientWithEmail(String username) throws Exception {
        // The EMAIL telecom gives the address that the mail checks in the notification tests match
        // on.
        Telecom email = new Telecom();
        email.setType(new CommunicationType());
        email.getType().setCode("EMAIL");
        email.setTelecomData(username + "@example.org");
        Person person = AccountJobsTest.person("Erika");
        person.setTelecoms(List.of(email));
        newShell().getRegistrationService().registerPatient(person, new RegisterPatient(), username, "pw", false);
        return AccountJobsTest.login(username, "pw");
    }

    @Test
    void aPatientEnrolledInAServiceIsMailedOfTheMedicationPlanAPracticeStores() throws Exception {
        String username = uniqueName("patient");
        Shell patient = patientWithEmail(username);
        EnrollPatient enrolment = new EnrollPatient();
        // The service identifier is passed as it stands.
        enrolment.setServiceIdentifier("LIFEESERVICES");
        patient.getAccountService().enrollPatient(enrolment);
        Shell practice = RegistrationJobsTest.loggedInPractice();
        // The insert right lets the practice store the plan under the patient as owner.
        patient.getMedicalAccessControlService().grantInsert(id(practice));

        // The plan MDO has no id, so the batch creates it, owned by the patient.
        MDO plan = new MDO();
        plan.setType("core.bmp.medicationplan");
        plan.setOwner(id(patient));
        plan.setDate(DateTime.now());
        plan.setValue(new MedicationPlan());
        practice.getMedicalService().createOrUpdateEntries(List.of(plan), true, null);
        // Mails from all tests collect in the sent list; matching the unique address picks the one
        // for this patient.
        assertTrue(SERVER.standIn(MailingServiceStandIn.class).sent.stream()
                .anyMatch(m -> m.getRecipient() != null && (username + "@example.org").equals(m.getRecipient().getAddress())));
    }

    @Test
    void aPracticeUpdatesAFindingOneByOneNotifyingOfNewEntriesOnly() throws Exception {
        String username = uniqueName("patient");
        Shell patient = patientWithEmail(username);
        Shell practice = RegistrationJobsTest.loggedInPractice();
        practice.setAppId(uniqueName("app"), "1", "android");
        // The redirect property is set for the practice's app under the key MedicalServiceImpl
        // reads.
        SERVER.standIn(AppServiceStandIn.class).setProperty(practice.getAppId(),
                MedicalServiceImpl.FINDINGS_NOTIFICATION_REDIRECT_URL, "https://example.org/findings");
        patient.getMedicalAccessControlService().grantAccess(id(practice), null, null, true, true, true);
        MDO finding = new MDO();
        // The finding is first created one by one, which sends one notification mail.
        finding.setId(practice.getMedicalService().createEntry("core.freetext.findings", id(patient), null,
                note("x-ray ok"), DateTime.now()));
        finding.setType("core.freetext.findings");
        finding.setOwner(id(patient));
        finding.setDate(DateTime.now());
        finding.setValue(note("x-ray repeated"));
        // The same id is sent again in a batch with new text; skipAllExceptNew keeps the update
        // from notifying.
        practice.getMedicalService().createOrUpdateEntries(List.of(finding), false,
                new MdoNotificationOptionsBuilder().skipAllExceptNew().createMdoNotificationOptions());
        assertEquals("x-ray repeated", ((FreeText) patient.getMedicalService().getEntry(finding.getId(), FreeText.class)
                .getValue()).getText());
        // The single counted mail comes from the creation, none from the update.
        assertEquals(1, SERVER.standIn(MailingServiceStandIn.class).sent.stream()
                .filter(m -> m.getRecipient() != null && (username + "@example.org").equals(m.getRecipient().getAddress())).count(),
                "only the new finding was notified");
    }

    @Test
    void entriesAreFoundByTypeMetaDataFindingsAndThumbnails() throws Exception {
        Shell patient = loggedInPatient();
        Shell practice = RegistrationJobsTest.loggedInPractice();
        patient.getMedicalAccessControlService().grantAccess(id(practice), null, null, true, true, true);
        MedicalService medical = practice.getMedicalService();
        // The practice writes a finding owned by the patient, allowed by the grant above.
        String finding = medical.createEntry("core.freetext.findings", id(patient), null, note("x-ray ok"),
                DateTime.now());
        Document document = new Document();
        document.setContent("page".getBytes(StandardCharsets.US_ASCII));
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setId("small");
        thumbnail.setContent("tiny preview".getBytes(StandardCharsets.US_ASCII));
        // The thumbnail id small is the key used to read its content back below.
        document.setThumbnails(List.of(thumbnail));
        String doc = patient.getMedicalService().createEntry("core.document", null, document, DateTime.now());

        // The finding written by the practice counts among the patient's core.freetext entries.
        assertEquals(1, patient.getMedicalService().getAllEntries(new String[] {"core.freetext"}, null).size());
        // The identifiedBy map links the patient to the practice before getMyFindings filters by
        // that practice.
        SERVER.standIn(ProfileServiceStandIn.class).identifiedBy.put(id(patient), Set.of(id(practice)));
        assertEquals(List.of(finding), patient.getMedicalService().getMyFindings(List.of(id(practice)), null, null)
                .stream().map(MDO::getId).toList());
        // The filter selects by both id and type and returns information without the payload.
        MdoFilter byId = new MdoFilter();
        byId.setMdoIds(List.of(doc));
        byId.setTypes(new String[] {"core.document"});
        MDO info = patient.getMedicalService().getEntryInformation(List.of(byId)).iterator().next();
        assertEquals("core.document", info.getType());
        assertNull(info.getValue(), "information only, no payload");
        assertEquals("core.freetext.findings", patient.getMedicalService().getMdoMetaData(List.of(finding)).get(0)
                .getType());
        // The preview text is 12 ASCII bytes, so the range 0 to 12 with size 12 returns all of it.
        assertArrayEquals("tiny preview".getBytes(StandardCharsets.US_ASCII),
                patient.getMedicalService().getMdoThumbnailContent(doc, "small", 0, 12, 12));
    }

    @Test
    void medicationDocumentsAreReadIntoTheModelAndStored() throws Exception {
        Shell patient = loggedInPatient();
        MedicalService medical = patient.getMedicalService();
        // The bundle holds one medication code, read back below through the prescription model.
        String bundle = "<Bundle><timestamp value=\"2026-12-01T10:00:00Z\"/><entry><resource><Medication><code><coding>"
                + "<code value=\"01234567\"/></coding></code></Medication></resource></entry></Bundle>";
        // Two bundles inside one prescription element give two prescriptions.
        assertEquals(2, new ERezeptTransformer().fromPrescriptionXml("<Prescription>" + bundle + bundle
                + "</Prescription>").size());
        ERezept prescription = new ERezeptTransformer().fromBundleXml(bundle);
        // The prescription's own date is used as the entry date.
        String prescriptionId = medical.createEntry("core.prescription.erezept", null, prescription,
                prescription.getDate());
        ERezept read = (ERezept) medical.getEntry(prescriptionId, ERezept.class).getValue();
        assertEquals("01234567", read.getEntries().get(0).getPrescribedMedications().get(0).getMedications().getDrug()
                .getCode().getCode());

        // The cast fixes which constructor overload the null argument selects.
        MedicationPlan plan = new MedicationPlanTransformer((DrugResolver) null, true).fromUKF(List.of(
                "<MP v=\"26\" U=\"PLAN42\" l=\"de-DE\"><P g=\"Erika\" f=\"Mustermann\" b=\"19800517\"/><A n=\"Dr. Schmidt\" t=\"2026-12-01\"/>"
                        + "<S><M a=\"Ibuprofen 400\" m=\"1\"/></S></MP>"));
        String planId = medical.createEntry("core.bmp.medicationplan", null, plan, DateTime.now());
        // The plan's instance id comes from the U attribute of the plan text, here PLAN42.
        assertEquals("PLAN42", ((MedicationPlan) medical.getEntry(planId, MedicationPlan.class).getValue())
                .getInstanceId());
    }
}
