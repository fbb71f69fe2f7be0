/*
 * Tests cover a practice's patient records through the patient management service. The tests show
 * storing, reading, updating and deleting patients, a ranked search and a filter over the
 * practice's index, an index shared by two shells of one practice, and merging records. They also
 * cover patient groups and the exchange in which a patient hands a practice its pseudonym and
 * classification key. The login helper opens an institution shell from a registered practice
 * credential. The patient helper builds records, and names turns results into ordered "first
 * family" strings.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.client.data.PatientFilter;
import com.jalmenex.life.client.data.prostorage.Patient;
import com.jalmenex.life.common.dto.ListPage;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.mdm.core.Telecom;
import com.jalmenex.life.medicaldata.exceptions.ClassificationRightNotFoundException;
import com.jalmenex.life.participant.api.TodoService;
import com.jalmenex.life.prostorage.dto.PatientGroup;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import standin.participant.InstitutionAdminServiceStandIn;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** A practice's encrypted patients: storage, the local search over the decrypted index, merging. */
class PatientManagementJobsTest extends StandInTest {

    /**
     * Logs in as an institution with the credential's claim and encoded private key, with the
     * shell locale set to de_DE beforehand.
     */
    static Shell login(PrivateCredential credential) throws Exception {
        Shell shell = newShell();
        shell.setLocale("de_DE");
        shell.getLoginService().institutionLogin(credential.getPublicCredential().getClaim(),
                credential.getPrivateKey().getEncoded(), null);
        return shell;
    }

    /**
     * Only the first phone number is used; with none given, no telecoms are set.
     */
    static Patient patient(String firstName, String familyName, LocalDate born, String... phones) {
        Patient p = new Patient();
        p.setFirstName(firstName);
        p.setFamilyName(familyName);
        p.setDateOfBirth(born);
        if (phones.length > 0) {
            Telecom t = new Telecom();
            t.setTelecomData(phones[0]);
            p.setTelecoms(List.of(t));
        }
        return p;
    }

    /**
     * Keeps the service's result order, so assertions on these lists also check ranking and order.
     */
    static List<String> names(Collection<Patient> patients) {
        return patients.stream().map(p -> p.getFirstName() + " " + p.getFamilyName()).toList();
    }

    @Test
    void practiceStoresReadsUpdatesAndDeletesPatients() throws Exception {
        Shell shell = login(RegistrationJobsTest.registerPractice(uniqueName("practice")));
        PatientManagementService pms = shell.getPatientManagementService();
        Patient anna = patient("Anna", "Meier", new LocalDate(1970, 1, 2));
        anna.setExId("ex-1");
        // The test relies on createPatients returning records in input order: Anna first, Otto
        // second.
        List<Patient> created = List.copyOf(pms.createPatients(List.of(anna, patient("Otto", "Kurz", new LocalDate(1960, 3, 4)))));
        String annaId = created.get(0).getId();
        String ottoId = created.get(1).getId();
        assertEquals("Meier", pms.getPatientById(annaId, false).getFamilyName());
        // Results follow the order of the requested ids, not creation order.
        assertEquals(List.of("Otto Kurz", "Anna Meier"), names(pms.findPatientsById(List.of(ottoId, annaId), false)));

        Patient changed = pms.getPatientById(annaId, false);
        changed.setFamilyName("Schmidt");
        pms.updatePatients(List.of(changed));
        assertEquals("Schmidt", pms.findPatientsByExId(List.of("ex-1")).iterator().next().getFamilyName());

        pms.deletePatientsByExId(List.of("ex-1"));
        // A patient deleted by exId no longer comes back from findPatientsById.
        assertEquals(List.of("Otto Kurz"), names(pms.findPatientsById(List.of(annaId, ottoId), false)));
        // findChangedPatients with no bounds still lists the deleted record, with a deletion time
        // set and its family name cleared.
        Patient deleted = pms.findChangedPatients(null, null).stream()
                .filter(p -> p.getId().equals(annaId)).findFirst().orElseThrow();
        assertNotNull(deleted.getDeletedOn());
        assertNull(deleted.getFamilyName());
        // another practice sees none of them
        assertTrue(login(RegistrationJobsTest.registerPractice(uniqueName("practice"))).getPatientManagementService()
                .findPatientsById(List.of(ottoId), false).isEmpty());
        // a patient needs a name and a birth date
        assertThrows(BadArgumentException.class, () -> pms.createPatients(List.of(patient("Eva", " ", null))));
    }

    @Test
    void searchRanksMatchesAndFiltersOverTheIndex() throws Exception {
        Shell shell = login(RegistrationJobsTest.registerPractice(uniqueName("practice")));
        PatientManagementService pms = shell.getPatientManagementService();
        // Annabel Roth and Jörg Müller share this birth date, so it adds to their scores.
        LocalDate born = new LocalDate(1980, 5, 17);
        pms.createPatients(List.of(patient("Annabel", "Roth", born), patient("Anna", "Weiss", new LocalDate(1990, 1, 1)),
                patient("Jörg", "Müller", born, "+49301234567"), patient("Karl", "Lang", new LocalDate(1950, 1, 1))));
        ListPage page = new ListPage(0, 10);

        // a full name match (3 * 2) ranks before a prefix match (2 * 2); a matching birth date adds one
        assertEquals(List.of("Anna Weiss", "Annabel Roth"), names(pms.searchPatients(page, "anna", null, null, null, null)));
        // Worked: Anna Weiss scores 6, Annabel Roth 4 + 1 = 5, Jörg Müller 1 for the birth date
        // alone; Karl Lang scores nothing and is left out.
        assertEquals(List.of("Anna Weiss", "Annabel Roth", "Jörg Müller"),
                names(pms.searchPatients(page, "anna", born, null, null, null)));
        // "roth" gives Annabel 6 + 1 = 7 and Jörg 1, while Anna Weiss, with no match, is not
        // listed.
        assertEquals(List.of("Annabel Roth", "Jörg Müller"), names(pms.searchPatients(page, "roth", born, null, null, null)));
        // umlauts match in their transcribed form; phone numbers without country code or leading zero
        assertEquals(List.of("Jörg Müller"), names(pms.searchPatients(page, "mueller", null, null, null, null)));
        assertEquals(List.of("Jörg Müller"), names(pms.searchPatients(page, "joerg mueller", null, null, null, null)));
        // "+49301234567" and "0301234567" both reduce to 301234567.
        assertEquals(List.of("Jörg Müller"), names(pms.searchPatients(page, null, null, null, "0301234567", null)));
        // A blank name is refused.
        assertThrows(BadArgumentException.class, () -> pms.searchPatients(page, " ", null, null, null, null));

        PatientFilter filter = new PatientFilter();
        filter.setDateOfBirth(born);
        // Birth date plus a family-name prefix of m or x leaves only Müller.
        filter.setFamilyNameStartsWith(Set.of("m", "x"));
        assertEquals(List.of("Jörg Müller"), names(pms.findByFilter(page, filter, null)));
        filter.setFamilyNameStartsWith(null);
        assertEquals(List.of("Jörg Müller", "Annabel Roth"), names(pms.findByFilter(page, filter, null)));
        // With page size 1, ListPage(1, 1) returns only the second of the two matches.
        assertEquals(List.of("Annabel Roth"), names(pms.findByFilter(new ListPage(1, 1), filter, null)));
    }

    @Test
    void zippedIndexIsSharedBetweenTheShellsOfAPractice() throws Exception {
        PrivateCredential credential = RegistrationJobsTest.registerPractice(uniqueName("practice"));
        Shell first = login(credential);
        SERVER.standIn(InstitutionAdminServiceStandIn.class).getInstitutionConfig(first.getLoginState().getParticipantId())
                .getProperties().put("zipPatientIndex", "true");
        Shell second = login(credential);
        ListPage page = new ListPage(0, 10);
        String keep = first.getPatientManagementService().createPatients(List.of(patient("Eva", "Brandt", new LocalDate(1975, 6, 7))))
                .iterator().next().getId();
        // The second shell finds the patient the first created, so the index is shared.
        assertEquals(List.of("Eva Brandt"), names(second.getPatientManagementService().searchPatients(page, "brandt", null, null, null, null)));

        String gone = second.getPatientManagementService().createPatients(List.of(patient("Eve", "Brandt", new LocalDate(1975, 6, 7))))
                .iterator().next().getId();
        // The first shell deletes Eva after the second created Eve, and the second shell's search
        // reflects both changes.
        first.getPatientManagementService().deletePatients(List.of(keep));
        assertEquals(List.of("Eve Brandt"), names(second.getPatientManagementService().searchPatients(page, "brandt", null, null, null, null)));
        assertFalse(gone.isEmpty());
    }

    @Test
    void mergeKeepsOnePatientAndRefusesTwoCgmIds() throws Exception {
        Shell shell = login(RegistrationJobsTest.registerPractice(uniqueName("practice")));
        PatientManagementService pms = shell.getPatientManagementService();
        String cgmId = registerPatient(uniqueName("patient"), "secret-1");
        Patient withCgmId = patient("Eva", "Brandt", new LocalDate(1975, 6, 7));
        withCgmId.setCgmId(cgmId);
        List<Patient> created = List.copyOf(pms.createPatients(List.of(
                patient("Eva", "Brandt", new LocalDate(1975, 6, 7)), withCgmId)));

        // Merging keeps one record, which takes over the cgmId from the other; the merged-away id
        // is no longer found.
        Patient kept = pms.mergePatients(created.get(0), created.get(1).getId());
        assertEquals(cgmId, kept.getCgmId());
        assertEquals(List.of(kept.getId()), pms.findPatientsWithACgmId(new ListPage(0, 10)).stream().map(Patient::getId).toList());
        assertEquals(List.of(kept.getId()), pms.findPatientsById(List.of(kept.getId(), created.get(1).getId()), false)
                .stream().map(Patient::getId).toList());

        Patient other = patient("Eva", "Brandt", new LocalDate(1975, 6, 7));
        other.setCgmId(registerPatient(uniqueName("patient"), "secret-1"));
        String otherId = pms.createPatients(List.of(other)).iterator().next().getId();
        // Merging two records that carry different cgmIds is refused.
        assertThrows(BadArgumentException.class, () -> pms.mergePatients(kept, otherId));
    }

    @Test
    void patientsExistAnswersFromThePracticesOwnPatients() throws Exception {
        PatientManagementService pms = login(RegistrationJobsTest.registerPractice(uniqueName("practice"))).getPatientManagementService();
        String known = registerPatient(uniqueName("patient"), "secret-1");
        String unknown = registerPatient(uniqueName("patient"), "secret-1");
        Patient p = patient("Eva", "Brandt", new LocalDate(1975, 6, 7));
        p.setCgmId(known);
        pms.createPatients(List.of(p));
        // The answer maps each cgmId to whether this practice holds it; another practice gets
        // false for the same id.
        assertEquals(Map.of(known, true, unknown, false), pms.patientsExist(List.of(known, unknown)));
        assertEquals(Map.of(known, false), login(RegistrationJobsTest.registerPractice(uniqueName("practice")))
                .getPatientManagementService().patientsExist(List.of(known)));
    }

    @Test
    void patientAnswersAPracticesToDoWithItsPseudonymAndGrantsItsClassificationKey() throws Exception {
        Shell practice = login(RegistrationJobsTest.registerPractice(uniqueName("practice")));
        String practiceId = practice.getLoginState().getParticipantId();
        String username = uniqueName("patient");
        String patientId = registerPatient(username, "secret-1");
        Shell patient = newShell();
        patient.getLoginService().login(username, "secret-1");

        // a signed to-do encrypted for the patient; handling it stores the pseudonym for the practice
        practice.getPatientService().createPseudonymAccessTodo(patientId, practiceId);
        patient.getPatientService().processTodos();
        // Processing the to-do empties the patient's to-do list.
        assertTrue(patient.getBackendProxyFactory().createProxy("Participant", TodoService.class).getTodos(patientId).isEmpty());
        // The practice now finds the same "AIS.eServices" pseudonym the patient holds.
        assertArrayEquals(patient.getPseudonym("AIS.eServices"), practice.getPatientService().findPatientPseudonym(patientId));
        // Of the two ids, only the patient linked to this practice is returned.
        assertEquals(List.of(patientId), practice.getPracticePatientService()
                .getPatientsByIdList(List.of(patientId, registerPatient(uniqueName("patient"), "secret-1")))
                .stream().map(com.jalmenex.life.shared.cdm.Patient::getCgmId).toList());

        // Without a classification right the key cannot be computed; after the grant of
        // MDO_CLASSIFICATION the practice derives the patient's own key.
        assertThrows(ClassificationRightNotFoundException.class,
                () -> practice.getPatientService().calculateClassificationKey(patientId));
        patient.getPatientService().grantAccess(List.of(practiceId), EnumSet.of(PatientService.AccessRights.MDO_CLASSIFICATION),
                null, null, true, false);
        assertArrayEquals(patient.getClassificationKey(patientId), practice.getPatientService().calculateClassificationKey(patientId));
    }

    @Test
    void practiceKeepsPlainPatientGroups() throws Exception {
        PatientGroupService groups = login(RegistrationJobsTest.registerPractice(uniqueName("practice"))).getPatientGroupService();
        PatientGroup group = new PatientGroup();
        group.setExId("g-1");
        String id = groups.createPatientGroups(List.of(group)).iterator().next().getId();
        PatientGroup read = groups.getPatientGroupById(id);
        assertEquals("g-1", read.getExId());
        read.setExId("g-2");
        groups.updatePatientGroups(List.of(read));
        assertEquals(List.of(id), groups.findPatientGroupsByExIds(List.of("g-2")).stream().map(PatientGroup::getId).toList());
        assertEquals(1, groups.getAllPatientGroups().size());
        // Groups are deleted by exId ("g-2"), after which reading by id throws
        // ElementNotFoundException.
        groups.deletePatientGroups(List.of("g-2"));
        assertTrue(groups.getAllPatientGroups().isEmpty());
        assertThrows(ElementNotFoundException.class, () -> groups.getPatientGroupById(id));
    }
}
