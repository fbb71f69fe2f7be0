/*
 * Tests read medication plans given as UKF XML strings into MedicationPlan or
 * ElectronicMedicationPlan objects, store one and read it back. They also check that documents
 * with an unknown element, an unknown version or a non-numeric weight are refused with
 * BadArgumentException. Most tests derive variants of the shared PLAN constant with
 * String.replace, so each change touches one attribute or element.
 */
package com.jalmenex.life.client;

import com.jalmenex.life.client.util.bmp.DrugResolver;
import com.jalmenex.life.client.util.bmp.ElectronicMedicationPlanTransformer;
import com.jalmenex.life.client.util.bmp.MedicationPlanTransformer;
import com.jalmenex.life.common.exceptions.BadArgumentException;
import com.jalmenex.life.mdm.core.bmp.ElectronicMedicationPlan;
import com.jalmenex.life.mdm.core.bmp.MedicationPlan;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MedicationPlanJobsTest extends StandInTest {

    /**
     * One section S holds a medication M and a free-text line X, which is why the section has two
     * entries. P, A and O carry the patient, author and weight and height values.
     */
    private static final String PLAN = "<MP v=\"26\" U=\"ABCDEF\" l=\"de-DE\">"
            + "<P g=\"Erika\" f=\"Mustermann\" b=\"19800517\"/>"
            + "<A n=\"Dr. Anna Schmidt\" t=\"2026-12-01\"/>"
            + "<O w=\"70.5\" h=\"172\"/>"
            + "<S><M a=\"Ibuprofen 400\" m=\"1\" d=\"0\" v=\"1\" h=\"0\"/><X t=\"after meals\"/></S>"
            + "</MP>";

    @Test
    void readAMedicationPlanDocument() throws Exception {
        MedicationPlan plan = new MedicationPlanTransformer(loggedInPatient(), true).fromUKF(List.of(PLAN));
        assertEquals("ABCDEF", plan.getInstanceId());
        assertEquals("Mustermann", plan.getPatient().getFamilyName());
        assertEquals(1, plan.getCurrentMedications().size());
        assertEquals(2, plan.getCurrentMedications().get(0).getEntries().size());
        // Appending a U element with re="1" still parses and keeps the instance id.
        assertEquals("ABCDEF", new MedicationPlanTransformer(loggedInPatient(), true)
                .fromUKF(List.of(PLAN.replace("</MP>", "<U re=\"1\"/></MP>"))).getInstanceId());
    }

    @Test
    void readAnElectronicMedicationPlanAskingTheDrugDirectoryForAnUnnamedProduct() throws Exception {
        // The name attribute a is replaced by the product number p, so the medication carries only
        // a code. The test then expects that code on the statement's drug.
        ElectronicMedicationPlan plan = new ElectronicMedicationPlanTransformer(loggedInPatient())
                .fromUKF(List.of(PLAN.replace("a=\"Ibuprofen 400\"", "p=\"1234567\"")));
        assertEquals("ABCDEF", plan.getInstanceId());
        assertEquals("Erika", plan.getPatient().getGivenName());
        ElectronicMedicationPlan.CurrentMedications section = plan.getCurrentMedications().get(0);
        assertEquals("1234567", section.getEntries().get(0).getMedicationStatement().getDrug().getCode().getCode());
        assertEquals("after meals", section.getEntries().get(1).getText());
    }

    @Test
    void readAnEmpDocumentAndStoreThePlan() throws Exception {
        Shell shell = loggedInPatient();
        // The namespaced AMTS form carries its version in iv rather than v and is read by the same
        // transformer type.
        String emp = "<AMTS:MP xmlns:AMTS=\"http://ws.gematik.de/fa/amtss/AMTS_Document/v1.6\" iv=\"1.6.0\" U=\"ABCDEF\">"
                + "<AMTS:P g=\"Erika\" f=\"Mustermann\"/><AMTS:A n=\"Dr. Anna Schmidt\"/>"
                + "<AMTS:S><AMTS:M a=\"Ibuprofen 400\" m=\"1\"/><AMTS:X t=\"after meals\"/></AMTS:S></AMTS:MP>";
        ElectronicMedicationPlan plan = new ElectronicMedicationPlanTransformer(shell, true).fromUKF(List.of(emp));
        // The plan is stored under core.bmp.electronicmedicationplan and read back by class, so
        // the patient and the free-text entry must survive the round trip.
        String id = shell.getMedicalService().createEntry("core.bmp.electronicmedicationplan", null, plan, DateTime.now());
        ElectronicMedicationPlan stored = (ElectronicMedicationPlan) shell.getMedicalService()
                .getEntry(id, ElectronicMedicationPlan.class).getValue();
        assertEquals("Mustermann", stored.getPatient().getFamilyName());
        assertEquals("after meals", stored.getCurrentMedications().get(0).getEntries().get(1).getText());
    }

    @Test
    void documentsOutsideTheSchemaOrOfUnknownVersionAreRefused() {
        // The cast picks the constructor that takes a DrugResolver instead of a Shell, because a
        // bare null would match both.
        MedicationPlanTransformer transformer = new MedicationPlanTransformer((DrugResolver) null, true);
        // Three variants, each expected to fail: unknown element Y instead of X, version 99 and
        // weight "heavy".
        assertThrows(BadArgumentException.class,
                () -> transformer.fromUKF(List.of(PLAN.replace("<X t=", "<Y t="))));
        assertThrows(BadArgumentException.class, () -> transformer.fromUKF(List.of(PLAN.replace("v=\"26\"", "v=\"99\""))));
        assertThrows(BadArgumentException.class, () -> transformer.fromUKF(List.of(PLAN.replace("w=\"70.5\"", "w=\"heavy\""))));
    }
}
